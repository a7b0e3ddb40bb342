package chat.inorivoice.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log
import io.github.garvitia.mediasoup.Consumer
import io.github.garvitia.mediasoup.Device
import io.github.garvitia.mediasoup.Producer
import io.github.garvitia.mediasoup.RecvTransport
import io.github.garvitia.mediasoup.SendTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

// This part of VoiceEngine holds the shutdown path: it cancels jobs, clears state,
// releases consumers, camera, transports and WebRTC objects, and optionally stops the service.
// Members declared in other parts of the class that this part uses:
//   var speakingUsers: Set<Int>
//   var screenViewers: List<Int>
//   var viewersAvailable: Boolean
//   var watchLoading: Boolean
//   suspend fun clearVideo(track: VideoTrack? = null)
//   suspend fun disposeConsumer(consumer1: Consumer)
//   var video: VideoTrack?
//   var cameraOn: Boolean
//   var node: String
//   val audioRouting: VoiceAudioRouting
//   suspend fun releaseCamera()
internal class VoiceEngine(
    private val app: Application,
    private val rpc: Rpc,
    private val scope: CoroutineScope,
    private val state: (String) -> Unit
) {
    private var factory: PeerConnectionFactory? = null
    private var adm: JavaAudioDeviceModule? = null
    private var device: Device? = null
    private var send: SendTransport? = null
    private var recv: RecvTransport? = null
    private var source: AudioSource? = null
    private var track: AudioTrack? = null
    private var producer: Producer? = null
    private var focus: AudioFocusRequest? = null
    private val consumers = linkedMapOf<String, Consumer>()
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var telemetry: Job? = null
    private var viewerPolling: Job? = null
    private var watchdog: Job? = null
    private var reconciliation: Job? = null

    private var current = 0
    private var watching = 0

    private val availableScreens = mutableSetOf<Int>()

    // 记录当前会话的 RPC 事件订阅 ID，断开时使用
    private val subscriptionIds = mutableListOf<Int>()

    private val stoppedAudio = mutableSetOf<Int>()

    private val speakingMeters = mutableMapOf<Int, SpeakingMeter>()

    /**
     * Tears down the whole session. Each nullable resource is skipped when it was never created,
     * and state() reports the disconnect only after every release step has run.
     */
    suspend fun closeInternal(stopService: Boolean = true) {
        Log.i("InoriVoice", "media cleanup begin")
        watchdog?.cancel()
        telemetry?.cancel()
        telemetry = null
        viewerPolling?.cancel()
        viewerPolling = null
        speakingMeters.clear()
        availableScreens.clear()
        // These members are only written on the main dispatcher here.
        withContext(Dispatchers.Main) {
            speakingUsers = emptySet()
            screenViewers = emptyList()
            viewersAvailable = false
            watchLoading = false
        }
        watchdog = null
        clearVideo()
        reconciliation?.cancel(); reconciliation = null
        subscriptionIds.forEach { rpc.unsubscribe(it) }
        subscriptionIds.clear()
        stoppedAudio.clear()
        current = 0
        watching = 0
        // Loops over a snapshot of the values, so changes to consumers during disposal don't
        // affect the loop. A consumer that fails to dispose is logged and the rest are still
        // released.
        consumers.values.toList().forEach { consumer ->
            try {
                disposeConsumer(consumer)
            } catch (e: Exception) {
                DiagnosticLog.record("consumer-release", e)
            }
        }
        consumers.clear()
        releaseCamera()
        // Each release is wrapped on its own, so one that throws cannot stop the later ones.
        // Dependent objects go first: the producer, then the transports, then the track before its
        // source.
        runCatching { producer?.close() }
        runCatching { producer?.dispose() }
        producer = null
        runCatching { send?.close() }
        runCatching { send?.dispose() }
        send = null
        runCatching { recv?.close() }
        runCatching { recv?.dispose() }
        recv = null
        runCatching { track?.dispose() }
        track = null
        runCatching { source?.dispose() }
        source = null
        runCatching { device?.dispose() }
        device = null
        runCatching { factory?.dispose() }
        factory = null
        runCatching { adm?.release() }
        adm = null
        runCatching { focus?.let(audio::abandonAudioFocusRequest) }
        focus = null
        // Stopping the routing and resetting the mode share one guard, so if stop() throws, the
        // mode is left unchanged.
        runCatching {
            withContext(Dispatchers.Main) {
                audioRouting.stop()
            }
            audio.mode = AudioManager.MODE_NORMAL
        }
        // With stopService false, the service keeps running while the media is released.
        if (stopService) withContext(Dispatchers.Main) {
            app.stopService(Intent(app, VoiceService::class.java))
            VoiceService.markStopping()
        }
        withContext(Dispatchers.Main) {
            video = null
            node = ""
            cameraOn = false
        }
        Log.i("InoriVoice", "media cleanup complete")
        state("已断开 / Disconnected")
    }
}
