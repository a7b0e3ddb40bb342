package chat.inorivoice.android

import android.app.Application
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import io.github.garvitia.mediasoup.Device
import io.github.garvitia.mediasoup.Producer
import io.github.garvitia.mediasoup.RecvTransport
import io.github.garvitia.mediasoup.SendTransport
import io.github.garvitia.mediasoup.Transport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

class VoiceEngine {
    private lateinit var app: Application
    private lateinit var state: (String) -> Unit
    private lateinit var scope: CoroutineScope
    private lateinit var lifecycle: VoiceLifecycle
    private lateinit var health: VoiceTransportHealth
    private lateinit var audio: AudioManager

    private var current = 0
    private var silent = false
    private var factory: PeerConnectionFactory? = null
    private var device: Device? = null
    private var send: SendTransport? = null
    private var recv: RecvTransport? = null

    private var producer: Producer? = null
    private var focus: AudioFocusRequest? = null
    private var watchdog: Job? = null
    private var reconciliation: Job? = null
    private var activeTicket = 0L
    private var adm: JavaAudioDeviceModule? = null
    private var source: AudioSource? = null
    private var track: AudioTrack? = null

    suspend fun join(channel: Int, mute: Boolean, deafen: Boolean, resumeOnly: Boolean) = serialized {
        val attempt = lifecycle.ticket()
        // Any previous session is torn down first, and the ticket is re-checked after each
        // suspension point so a superseded join stops before touching shared state.
        closeInternal(stopService = false); lifecycle.check(attempt)
        // Transport listeners compare against this, so callbacks from transports of an earlier
        // attempt are ignored once a newer join has started.
        activeTicket = attempt
        health.reset(android.os.SystemClock.elapsedRealtime()); Log.i("InoriVoice", "join begin")
        current = channel; silent = deafen; state("连接中 / Connecting")
        withContext(Dispatchers.Main) { app.startForegroundService(Intent(app, VoiceCallService::class.java)) }
        // Waits up to 5 s for the foreground service. If it takes longer, withTimeout throws and
        // the join aborts.
        withTimeout(5_000) { VoiceCallService.awaitRunning() }
        lifecycle.check(attempt)
        // Communication mode is set before routing, so the speaker selection below applies to the
        // voice call.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        withContext(Dispatchers.Main) {
            audio.isSpeakerphoneOn = true
            // On Android 12 and later, routing goes through setCommunicationDevice. Earlier
            // versions rely on isSpeakerphoneOn alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val speaker = audio.availableCommunicationDevices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                }
                if (speaker != null) audio.setCommunicationDevice(speaker)
            }
        }
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener { if (it == AudioManager.AUDIOFOCUS_LOSS) state("音频焦点被占用 / Audio interrupted") }
            .build().also { audio.requestAudioFocus(it) }
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app)
            .setNativeLibraryName("mediasoupclient_so")
            .createInitializationOptions())
        adm = JavaAudioDeviceModule.builder(app).setUseHardwareAcousticEchoCanceler(true).setUseHardwareNoiseSuppressor(true).createAudioDeviceModule()
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        // One join response supplies both the peers already present and the router RTP
        // capabilities.
        val joined = jo(mediaMutate("voice.join", voiceJoinInput(channel, mute, deafen, resumeOnly)))
        withContext(Dispatchers.Main) {
            joined.optJSONArray("peers")?.let { peers ->
                repeat(peers.length()) { peers.getJSONObject(it).optString("accountId").takeIf(String::isNotBlank)?.let { peerId -> onPeerJoined(peerId) } }
            }
        }
        // The device must be loaded with the router's capabilities before any transport can be
        // created from it.
        device = Device(factory!!); device!!.load(joined.getJSONObject("routerRtpCapabilities").toString())
        val producerT = jo(mediaMutate("voice.createProducerTransport"))
        send = device!!.createSendTransport(object : SendTransport.Listener {
            override fun onConnect(transport: Transport, dtlsParameters: String) {
                // A callback from a transport whose join was superseded is dropped.
                if (activeTicket != attempt) return
                Log.i("InoriVoice", "send transport connect")
            }

            override fun onConnectionStateChange(transport: Transport, newState: String) {
                if (activeTicket == attempt) Log.i("InoriVoice", "send transport $newState")
            }

            override fun onProduce(transport: Transport, kind: String, rtpParameters: String, appData: String?): String = ""

            override fun onProduceData(transport: Transport, sctpStreamParameters: String, label: String, protocol: String, appData: String?): String = ""
        }, producerT.s("id"), producerT.getJSONObject("iceParameters").toString(),
            producerT.getJSONArray("iceCandidates").toString(), producerT.getJSONObject("dtlsParameters").toString())
        val consumerT = jo(mediaMutate("voice.createConsumerTransport"))
        recv = device!!.createRecvTransport(object : RecvTransport.Listener {
            override fun onConnect(transport: Transport, dtlsParameters: String) {
                // Same stale-attempt guard as the send transport.
                if (activeTicket != attempt) return
                Log.i("InoriVoice", "receive transport connect")
            }

            override fun onConnectionStateChange(transport: Transport, newState: String) {
                if (activeTicket == attempt) Log.i("InoriVoice", "receive transport $newState")
            }
        }, consumerT.s("id"), consumerT.getJSONObject("iceParameters").toString(),
            consumerT.getJSONArray("iceCandidates").toString(), consumerT.getJSONObject("dtlsParameters").toString())
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        }
        source = factory!!.createAudioSource(constraints); track = factory!!.createAudioTrack("inori-microphone", source)
        // Deafened implies the microphone is off, whatever the mute flag says.
        track!!.setEnabled(!mute && !deafen)
        producer = send!!.produce(object : Producer.Listener {
            override fun onTransportClose(producer: Producer) = Unit
        }, track!!, null, """{"opusDtx":true,"opusFec":true}""")
        installSubscriptions()
        startTelemetry(attempt)
        // A failed initial snapshot is left to the periodic reconciliation below.
        try {
            reconcile()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("InoriVoice", "Initial media snapshot unavailable; will reconcile")
        }
        // Re-checks the ticket every 5 s. It runs until the scope is cancelled or the check
        // throws.
        watchdog = scope.launch {
            while (isActive) {
                delay(5_000); lifecycle.check(attempt)
            }
        }
        reconciliation = scope.launch {
            // A failed reconcile is swallowed so the loop keeps going. The next attempt comes 15 s
            // later.
            while (isActive) { delay(15_000); lifecycle.check(attempt); runCatching { reconcile() } }
        }
    }
}
