package chat.inorivoice.android

import android.app.Application
import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.garvitia.mediasoup.Consumer
import io.github.garvitia.mediasoup.Device
import io.github.garvitia.mediasoup.Producer
import io.github.garvitia.mediasoup.RecvTransport
import io.github.garvitia.mediasoup.SendTransport
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/** Голосовой движок: общается с сервером через РПЦ. */
class VoiceEngine(
    private val app: Application,
    private val rpc: Rpc,
    private val state: (String) -> Unit,
    private val error: (String) -> Unit,
    private val ownUserId: () -> Int?,
    private val recover: () -> Unit = {},
) {
    // One thread runs every serialized block and every scope coroutine, so the maps, sets and
    // transports here are changed without locks.
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(
        SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, t ->
            DiagnosticLog.record("voice-engine-unhandled", t)
            // runCatching stops a failing state callback from throwing inside the exception
            // handler.
            runCatching { state(t.message ?: "движок голоса остановлен") }
        },
    )
    private val lifecycle = VoiceLifecycle()
    private var activeTicket = 0L
    private val health = VoiceTransportHealth()
    private var reconciliation: Job? = null
    private var watchdog: Job? = null
    private var telemetry: Job? = null
    private var viewerPolling: Job? = null
    private val availableScreens = linkedSetOf<Int>()
    private val speakingMeters = mutableMapOf<Int, SpeakingMeter>()

    var speakingUsers by mutableStateOf(setOf<Int>()); private set
    var screenViewers by mutableStateOf(listOf<Int>()); private set
    var viewersAvailable by mutableStateOf(false); private set
    var watchLoading by mutableStateOf(false); private set
    private val sinks = linkedMapOf<VideoSink, VideoTrack>()
    private val consumers = linkedMapOf<String, Consumer>()

    val egl: EglBase by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app)
                .setNativeLibraryName("mediasoupclient_so").createInitializationOptions()
        )
        EglBase.create()
    }
    var video by mutableStateOf<VideoTrack?>(null); private set
    var cameraOn by mutableStateOf(false); private set
    var localCameraVideo by mutableStateOf<VideoTrack?>(null); private set
    var cameraMirrored by mutableStateOf(true); private set
    var cameraBusy by mutableStateOf(false); private set

    private var device: Device? = null
    private var send: SendTransport? = null
    private var recv: RecvTransport? = null
    private var source: AudioSource? = null
    private var track: AudioTrack? = null
    private var producer: Producer? = null
    private var cameraSource: VideoSource? = null
    private var cameraThread: SurfaceTextureHelper? = null
    private var camera: CameraVideoCapturer? = null
    private var cameraTrack: VideoTrack? = null
    private var cameraProducer: Producer? = null
    private var cameraGeneration = 0L
    private var adm: JavaAudioDeviceModule? = null
    private var factory: PeerConnectionFactory? = null
    var node by mutableStateOf(""); private set
    private var current = 0
    private val audio = app.getSystemService(AudioManager::class.java)
    val audioRouting = VoiceAudioRouting(app)
    private val subIds = mutableListOf<Int>()
    private val stoppedAudio = mutableSetOf<Int>()
    private var watching = 0
    private var silent = false
    private var focus: AudioFocusRequest? = null

    // The default ticket is taken at call time, before the switch to the engine thread.
    private suspend fun <T> serialized(ticket: Long = lifecycle.ticket(), block: suspend () -> T): T =
        withContext(dispatcher) { lifecycle.use(ticket, block) }
    /** Мутации к уже существующей комнате: проверяемый ticket защищает от входа/выхода из другого канала. */
    private suspend fun mediaMutate(path: String, input: JSONObject? = null): Any? {
        // The ticket is read before the suspending call and checked on both sides of it, because
        // the user can switch or leave the channel while rpc.mutate is pending.
        val ticket = activeTicket
        lifecycle.check(ticket)
        val response = rpc.mutate(path, input)
        lifecycle.check(ticket)
        return response
    }

    /**
     * Подключить дорожку к поверхности: только текущее удалённое видео или свою камеру.
     */
    fun attachVideo(track: VideoTrack, sink: VideoSink) {
        // Identity check: a sink for a stale or foreign track is ignored, so only the current
        // remote video or the local camera can be attached.
        if (this.video !== track && localCameraVideo !== track) return
        track.addSink(sink)
        // The pairing is kept so that detachVideo and clearVideo can remove this sink later.
        sinks[sink] = track
    }

    fun detachVideo(sink: VideoSink) {
        sinks.remove(sink)?.removeSink(sink)
    }

    private suspend fun clearVideo(track: VideoTrack? = video) {
        // Sinks and video are changed on Main, the same thread the UI uses to attach and detach.
        withContext(Dispatchers.Main) {
            if (track == null) return@withContext
            // Entries are removed through the iterator, so the map is not changed while it is
            // being walked.
            val iterator = sinks.entries.iterator()
            while (iterator.hasNext()) {
                val (sink, attached) = iterator.next()
                if (attached === track) {
                    track.removeSink(sink)
                    iterator.remove()
                }
            }
            // Video is reset only if it still points to this track, so a newer track is left
            // alone.
            if (video === track) video = null
        }
    }

    /** Каждый шаг освобождения выполняется независимо; ошибки только записываются в журнал. */
    private suspend fun disposeConsumer(consumer: Consumer) {
        // The track is read first because it is disposed after consumer.close.
        val track = consumer.track
        (track as? VideoTrack)?.let { clearVideo(it) }
        runCatching { consumer.close() }.exceptionOrNull()?.let { DiagnosticLog.record("consumer-close", it) }
        runCatching { track.dispose() }.exceptionOrNull()?.let { DiagnosticLog.record("track-release", it) }
        runCatching { consumer.dispose() }.exceptionOrNull()?.let { DiagnosticLog.record("consumer-dispose", it) }
    }

    private suspend fun installSubscriptions() {
        // The ticket is captured when subscriptions are installed, so serialized(ticket) can
        // reject events from an earlier room that arrive after a switch.
        val ticket = activeTicket
        subIds += rpc.subscribe("voice.onNewProducer") { data ->
            val payload = jo(data)
            scope.launch {
                serialized(ticket) {
                    if (payload.optString("kind") == "video") availableScreens += payload.optInt("userId")
                }
            }
        }
        subIds += rpc.subscribe("voice.onProducerClosed") { data ->
            val payload = jo(data)
            scope.launch {
                serialized(ticket) {
                    // For an unknown or already removed producerId, remove returns null, so a
                    // repeated close event does nothing.
                    consumers.remove(payload.optString("producerId"))?.let { disposeConsumer(it) }
                }
            }
        }
    }

}
