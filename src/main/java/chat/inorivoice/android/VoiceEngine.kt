/*
 * Runs one voice-channel session on Android over WebRTC and a mediasoup client. join sets up audio
 * mode, routing and focus, then builds the PeerConnectionFactory and Device, creates send and
 * receive transports from the server's RPC replies and produces the microphone. It then starts
 * subscriptions, telemetry, viewer polling, a watchdog and periodic reconciliation. Remote media
 * lives in the consumers map under "remoteId:kind" keys, and reconcile, consume, watch and
 * stopWatch keep that map in step with the server's producer list. Engine work goes through
 * serialized() on one single-thread dispatcher under a lifecycle ticket, Compose state is written
 * on Dispatchers.Main, and closeInternal tears the session down.
 */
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
import android.util.Log
import java.util.concurrent.CancellationException
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.os.Build
import android.os.SystemClock
import io.github.garvitia.mediasoup.Transport
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.MediaConstraints
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import android.content.Context

/** Голосовой движок: общается с сервером через РПЦ. */
class VoiceEngine(
    internal val app: Application,
    internal val rpc: Rpc,
    internal val state: (String) -> Unit,
    internal val error: (String) -> Unit,
    internal val ownUserId: () -> Int?,
    internal val recover: () -> Unit = {},
) {
    // One thread backs both serialized() and scope, so code running there reads and writes fields
    // such as consumers, subIds and watching without extra locking.
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    // SupervisorJob keeps one failing child, such as a telemetry loop, from cancelling its
    // siblings; the handler logs the throwable and passes its message, or the fixed fallback text
    // when the message is null, to the state callback.
    internal val scope = CoroutineScope(
        SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, t ->
            DiagnosticLog.record("voice-engine-unhandled", t)
            // runCatching keeps a throwing state callback from escaping the exception handler
            // itself.
            runCatching { state(t.message ?: "движок голоса остановлен") }
        },
    )
    internal val lifecycle = VoiceLifecycle()
    // Ticket of the join that last passed its first lifecycle check; mediaMutate, reconcile,
    // installSubscriptions and toggleCamera capture it, and it stays 0 until a join gets that far.
    private var activeTicket = 0L
    internal val health = VoiceTransportHealth()
    private var reconciliation: Job? = null
    private var watchdog: Job? = null
    private var telemetry: Job? = null
    private var viewerPolling: Job? = null
    // Remote ids that currently share a screen, rebuilt by reconcile from remoteScreenIds; the
    // linked set keeps the server's order.
    internal val availableScreens = linkedSetOf<Int>()
    internal val speakingMeters = mutableMapOf<Int, SpeakingMeter>()

    // Compose-observable state with internal setters, so only engine code changes it, and that
    // code writes it on the main thread.
    var speakingUsers by mutableStateOf(setOf<Int>()); internal set
    var screenViewers by mutableStateOf(listOf<Int>()); internal set
    var viewersAvailable by mutableStateOf(false); internal set
    var watchLoading by mutableStateOf(false); internal set
    // Maps each attached surface sink to the track it was added to, so detachVideo and clearVideo
    // remove exactly those sinks.
    internal val sinks = linkedMapOf<VideoSink, VideoTrack>()
    // Keys are "remoteId:kind", where kind is audio, screen or screen_audio; for example
    // "42:screen_audio" is remote 42's shared audio.
    internal val consumers = linkedMapOf<String, Consumer>()

    // Lazy, so the first access initializes PeerConnectionFactory before EglBase is created; join
    // initializes it again before building the factory.
    val egl: EglBase by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app)
                .setNativeLibraryName("mediasoupclient_so").createInitializationOptions()
        )
        EglBase.create()
    }
    // Remote screen track currently received; attachVideo accepts only this track or
    // localCameraVideo.
    var video by mutableStateOf<VideoTrack?>(null); internal set
    var cameraOn by mutableStateOf(false); internal set
    var localCameraVideo by mutableStateOf<VideoTrack?>(null); internal set
    var cameraMirrored by mutableStateOf(true); internal set
    var cameraBusy by mutableStateOf(false); internal set

    private var device: Device? = null
    private var send: SendTransport? = null
    private var recv: RecvTransport? = null
    private var source: AudioSource? = null
    internal var track: AudioTrack? = null
    internal var producer: Producer? = null
    private var cameraSource: VideoSource? = null
    private var cameraThread: SurfaceTextureHelper? = null
    internal var camera: CameraVideoCapturer? = null
    internal var cameraTrack: VideoTrack? = null
    private var cameraProducer: Producer? = null
    // Bumped when a camera starts and when it is released, so capturer callbacks carrying an older
    // generation can be told apart from the live camera's.
    internal var cameraGeneration = 0L
    private var adm: JavaAudioDeviceModule? = null
    private var factory: PeerConnectionFactory? = null
    var node by mutableStateOf(""); internal set
    // 0 means no session is active; consume returns early while it is 0.
    internal var currentChannel = 0
    private val audio = app.getSystemService(AudioManager::class.java)
    val audioRouting = VoiceAudioRouting(app)
    private val subIds = mutableListOf<Int>()
    internal val stoppedAudio = mutableSetOf<Int>()
    // Remote id whose screen share is watched, or 0 when none is.
    internal var watching = 0
    // Deafen flag from join; consume enables newly received audio tracks only while it is false.
    internal var silent = false
    private var focus: AudioFocusRequest? = null
    // Set by the model; called on Main with each peer already in the room when a join succeeds.
    var onPeerJoined: (String) -> Unit = {}

    // The default ticket is taken when serialized is called, not when the block runs; the block
    // then runs on the engine dispatcher inside lifecycle.use with that ticket.
    internal suspend fun <T> serialized(ticket: Long = lifecycle.ticket(), block: suspend () -> T): T =
        withContext(dispatcher) { lifecycle.use(ticket, block) }
    /** Мутации к уже существующей комнате: проверяемый ticket защищает от входа/выхода из другого канала. */
    internal suspend fun mediaMutate(path: String, input: JSONObject? = null): Any? {
        // Checking the same ticket before and after the round-trip means a leave or rejoin that
        // happens while the RPC is in flight stops this caller instead of letting it act on a
        // stale reply.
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
        // Any other track, such as one replaced by a newer consume or camera restart, is ignored
        // so no sink is left hanging on it.
        if (this.video !== track && localCameraVideo !== track) return
        track.addSink(sink)
        sinks[sink] = track
    }

    fun detachVideo(sink: VideoSink) {
        // remove returns null for a sink that was never attached, so detaching twice does nothing.
        sinks.remove(sink)?.removeSink(sink)
    }

    internal suspend fun clearVideo(track: VideoTrack? = video) {
        // Runs on Main, the same thread that writes the video state.
        withContext(Dispatchers.Main) {
            if (track == null) return@withContext
            // An explicit iterator lets entries be removed while walking the map.
            val iterator = sinks.entries.iterator()
            while (iterator.hasNext()) {
                val (sink, attached) = iterator.next()
                if (attached === track) {
                    track.removeSink(sink)
                    iterator.remove()
                }
            }
            // Only clears video when the given track is the current remote one; clearing an older
            // track leaves the current video in place.
            if (video === track) video = null
        }
    }

    /** Каждый шаг освобождения выполняется независимо; ошибки только записываются в журнал. */
    internal suspend fun disposeConsumer(consumer: Consumer) {
        // The track is captured first so it can still be disposed after the consumer itself is
        // closed.
        val track = consumer.track
        (track as? VideoTrack)?.let { clearVideo(it) }
        runCatching { consumer.close() }.exceptionOrNull()?.let { DiagnosticLog.record("consumer-close", it) }
        runCatching { track.dispose() }.exceptionOrNull()?.let { DiagnosticLog.record("track-release", it) }
        runCatching { consumer.dispose() }.exceptionOrNull()?.let { DiagnosticLog.record("consumer-dispose", it) }
    }

    private suspend fun installSubscriptions() {
        // The ticket is captured at install time, and every event is launched on scope with it, so
        // handlers can tell events of an older session apart.
        val ticket = activeTicket
        subIds += rpc.subscribe("voice.onNewProducer") { data ->
            val payload = jo(data)
            scope.launch { receiveSubscription(ticket, payload) }
        }
        subIds += rpc.subscribe("voice.onProducerClosed") { data ->
            val payload = jo(data)
            scope.launch { removeSubscription(ticket, payload) }
        }
    }

    /* Pulls the server's producer list and brings the local consumers in line with it:
     * stale consumers are disposed, unwatched screen audio is dropped and missing media is received. */
    internal suspend fun reconcile() {
        val ticket = activeTicket
        val producers = jo(rpc.query("voice.getProducers"))
        lifecycle.check(ticket)
        // Compares the server's producers with each local consumer's producerId and id and returns
        // the keys of consumers to drop.
        val obsolete = obsoleteMediaConsumers(
            producers,
            consumers.mapValues { it.value.producerId },
            consumers.mapValues { it.value.id }
        )
        for (key in obsolete) {
            consumers.remove(key)?.let { disposeConsumer(it) }
        }
        val screens = producers.optJSONArray("remoteScreenIds")
        // availableScreens is replaced only when the field is present; a reply without it keeps
        // the previous set.
        if (screens != null) {
            availableScreens.clear()
            for (i in 0 until screens.length()) {
                availableScreens.add(screens.getInt(i))
            }
            // Shared audio of any share that is not watched is dropped; for example, with screens
            // {5, 7} and watching 5, "7:screen_audio" is removed.
            for (remote in availableScreens.filter { it != watching }) {
                consumers.remove("$remote:screen_audio")?.let { disposeConsumer(it) }
            }
        }
        for ((field, kind) in listOf("remoteAudioIds" to "audio", "remoteScreenAudioIds" to "screen_audio")) {
            val ids = producers.optJSONArray(field) ?: continue
            for (i in 0 until ids.length()) {
                val remote = ids.getInt(i)
                // shouldReceiveSharedAudio decides from three flags: the remote is sharing, is
                // watched, and had its audio stopped by the user.
                if (kind == "screen_audio" &&
                    !shouldReceiveSharedAudio(remote in availableScreens, remote == watching, remote in stoppedAudio)
                ) {
                    continue
                }
                receiveAvailable(remote, kind)
            }
        }
        val watched = watching
        // Screen video is received only for the watched remote while it still shares; with
        // watching 7 and 7 absent from availableScreens nothing is consumed.
        if (watched == 0 || watched !in availableScreens) return
        receiveAvailable(watching, "screen")
    }

    private suspend fun receiveAvailable(remote: Int, kind: String) {
        // Non-cancellation failures are only logged, so one failing remote does not abort the rest
        // of a reconcile; the next reconcile tries again.
        try {
            consume(remote, kind)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("InoriVoice", "Receive negotiation failed ($kind); will reconcile")
        }
    }

    suspend fun join(channel: Int, mute: Boolean, deafen: Boolean, resumeOnly: Boolean) = serialized {
        // A fresh ticket for this attempt; the previous session is closed first, and the check
        // then stops this join if a newer join or stop arrived meanwhile.
        val attempt = lifecycle.ticket()
        closeInternal(stopService = false); lifecycle.check(attempt)
        // activeTicket is switched only after the check, so RPCs below run under this attempt's
        // ticket.
        activeTicket = attempt
        health.reset(SystemClock.elapsedRealtime()); Log.i("InoriVoice", "join begin")
        // silent is set before any consumer exists, so every audio track received during this
        // session starts with the right enabled state.
        currentChannel = channel; silent = deafen; state("连接中 / Connecting")
        withContext(Dispatchers.Main) { startServiceIfNeeded() }
        // Waits up to 5 s for the foreground service. If it takes longer, the join fails with an
        // error (a timeout's cancellation would pass every guard silently).
        withTimeoutOrNull(5_000) { awaitVoiceServiceRunning() } ?: kotlin.error("语音服务未启动 / Voice service did not start")
        lifecycle.check(attempt)
        // Communication mode is set before routing starts so the communication device chosen below
        // applies to the voice stream.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        withContext(Dispatchers.Main) {
            // Routing starts first and applies the remembered output; the speaker below is the
            // default at join.
            startAudioRouting()
            audio.isSpeakerphoneOn = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val speaker = audio.availableCommunicationDevices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                }
                if (speaker != null) audio.setCommunicationDevice(speaker)
            }
        }
        // The request is kept in focus so closeInternal can abandon it; only a permanent
        // AUDIOFOCUS_LOSS is reported, transient losses are ignored.
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener { if (it == AudioManager.AUDIOFOCUS_LOSS) state("音频焦点被占用 / Audio interrupted") }
            .build().also { audio.requestAudioFocus(it) }
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app)
            .setNativeLibraryName("mediasoupclient_so")
            .createInitializationOptions())
        // Hardware echo cancelling and noise suppression are asked of the device module, and the
        // same two effects are asked of the audio source below.
        adm = JavaAudioDeviceModule.builder(app).setUseHardwareAcousticEchoCanceler(true).setUseHardwareNoiseSuppressor(true).createAudioDeviceModule()
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        // mediaMutate runs with activeTicket equal to this attempt, so a stop during the join RPC
        // ends the join here.
        val joined = jo(mediaMutate("voice.join", voiceJoinInput(channel, mute, deafen, resumeOnly)))
        applyMediaNode(joined)
        withContext(Dispatchers.Main) {
            joined.optJSONArray("peers")?.let { peers ->
                repeat(peers.length()) { peers.getJSONObject(it).optString("accountId").takeIf(String::isNotBlank)?.let { peerId -> onPeerJoined(peerId) } }
            }
        }
        // The Device must load the router's RTP capabilities before any transport is created from
        // it.
        device = Device(factory!!); device!!.load(joined.getJSONObject("routerRtpCapabilities").toString())
        val producerTransport = jo(mediaMutate("voice.createProducerTransport"))
        // The listeners are bound to this attempt's ticket, so callbacks of a superseded join are dropped.
        send = device!!.createSendTransport(VoiceEngineSendListener(this, attempt), producerTransport.s("id"), producerTransport.getJSONObject("iceParameters").toString(),
            producerTransport.getJSONArray("iceCandidates").toString(), producerTransport.getJSONObject("dtlsParameters").toString())
        val consumerTransport = jo(mediaMutate("voice.createConsumerTransport"))
        recv = device!!.createRecvTransport(TransportListener(this, attempt), consumerTransport.s("id"), consumerTransport.getJSONObject("iceParameters").toString(),
            consumerTransport.getJSONArray("iceCandidates").toString(), consumerTransport.getJSONObject("dtlsParameters").toString())
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        }
        source = factory!!.createAudioSource(constraints); track = factory!!.createAudioTrack("inori-microphone", source)
        // The microphone is enabled only when neither flag is set; mute=false with deafen=true
        // leaves it disabled.
        track!!.setEnabled(!mute && !deafen)
        // The codec options ask for Opus DTX and in-band FEC on the microphone producer.
        producer = send!!.produce(object : Producer.Listener {
            override fun onTransportClose(producer: Producer) = Unit
        }, track!!, null, """{"opusDtx":true,"opusFec":true}""")
        // Subscriptions are installed after the transports exist, because their events lead to
        // consume, which needs recv and device.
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
        // throws; its child asks for recovery when the transports stay unhealthy.
        watchdog = scope.launch {
            // Launched as a child of the watchdog, so cancelling watchdog in closeInternal also
            // stops the recovery loop.
            launch { TransportRecoveryLoop(this@VoiceEngine, attempt).run(this) }
            while (isActive) {
                delay(5_000); lifecycle.check(attempt)
            }
        }
        reconciliation = scope.launch {
            // Reconciles every 15 s; reconcile failures are swallowed, while a failed ticket check
            // ends the loop.
            while (isActive) { delay(15_000); lifecycle.check(attempt); runCatching { reconcile() } }
        }
    }

    private fun startTelemetry(ticket: Long) {
        telemetry = scope.launch {
            // Every 350 ms a telemetry tick runs under serialized with this session's ticket; the
            // loop ends once the ticket is no longer current.
            while (isActive && lifecycle.current(ticket)) { delay(350); runCatching { serialized(ticket) { TelemetryTick(this@VoiceEngine).run() } } }
        }
        viewerPolling = scope.launch {
            while (isActive && lifecycle.current(ticket)) {
                delay(3_000)
                // The pair holds the selected remote id (0 for none) and its consumer id (or
                // null); polling skips the round until both are set.
                val selected = serialized(ticket) { SelectedScreenLookup(this@VoiceEngine)() }
                if (selected.first == 0 || selected.second == null) continue
                try {
                    mediaMutate(
                        "voice.reportScreenReception",
                        obj("remoteId" to selected.first, "consumerId" to selected.second),
                    )
                    // A query does not pass through mediaMutate, so the ticket is checked by hand
                    // before its result is applied.
                    val viewers = jo(rpc.query("voice.screenViewers", obj("remoteId" to selected.first)))
                    lifecycle.check(ticket)
                    serialized(ticket) { TelemetryScreenUpdate(this@VoiceEngine, selected, viewers)() }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Any other failure is recovered on the main thread while the session is still current.
                    if (lifecycle.current(ticket)) {
                        withContext(Dispatchers.Main) { ViewersUnavailableUpdate(this@VoiceEngine)() }
                    }
                }
            }
        }
    }

    internal suspend fun consume(remote: Int, kind: String) {
        if (kind == "screen_audio" && !shouldReceiveSharedAudio(
            availableScreens.contains(remote),
            remote == watching,
            remote in stoppedAudio,
        )) return
        val key = "$remote:$kind"
        // Duplicate keys are skipped, so repeated reconciles and events never create a second
        // consumer for the same remote and kind.
        if (key in consumers || currentChannel == 0) return
        // The server creates the consumer paused and it is resumed only after the local consumer
        // exists; "screen" maps to a video consumer, while audio and screen_audio map to audio.
        val consumer = jo(mediaMutate("voice.consume", obj("remoteId" to remote, "kind" to kind, "paused" to true, "rtpCapabilities" to JSONObject(device!!.rtpCapabilities)))).let {
            recv!!.consume(
                object : Consumer.Listener {
                    override fun onTransportClose(consumer: Consumer) = Unit
                },
                s(it, "consumerId"), s(it, "producerId"), if (kind.contains("audio")) "audio" else "video", it.getJSONObject("consumerRtpParameters").toString(),
            )
        }
        // Stored before resuming so the entry exists during the RPC; if resume fails it is removed
        // again and disposed under NonCancellable, so the cleanup finishes even when the coroutine
        // was cancelled.
        consumers[key] = consumer
        try {
            mediaMutate("voice.resumeConsumer", obj("remoteId" to remote, "kind" to kind, "consumerId" to consumer.id))
        } catch (cause: Exception) {
            consumers.remove(key)
            withContext(NonCancellable) { disposeConsumer(consumer) }
            throw cause
        }
        // Audio follows the deafen flag, and a received video track becomes the current remote
        // video on Main.
        when (val received = consumer.track) {
            is AudioTrack -> received.setEnabled(!silent)
            is VideoTrack -> withContext(Dispatchers.Main) { video = received }
        }
    }

    /**
     * Join a remote's screen share: leave any current watch, record the
     * remote, and consume its screen and screen_audio.
     */
    suspend fun watch(remote: Int) = serialized {
        // Runs on the main thread before any consume round-trip.
        withContext(Dispatchers.Main) { WatchLoadingOn(this@VoiceEngine)() }
        try {
            // A new watch first leaves the old one. Going via stopWatch()
            // would queue behind this very task.
            stopWatchInternal()
            // watching is set before consuming so shouldReceiveSharedAudio sees this remote as
            // watched.
            watching = remote
            // Watching again re-arms audio that was stopped for this remote.
            stoppedAudio.remove(remote)
            // A failing screen consume throws into the catch below, while screen_audio goes
            // through receiveAvailable, where failure is only logged.
            consume(remote, "screen")
            receiveAvailable(remote, "screen_audio")
        } catch (e: Exception) {
            // Clean up the failed watch before rethrowing.
            withContext(NonCancellable) { stopWatchInternal() }
            // CancellationException is an Exception too, so a cancelled watch is also cleaned up
            // and still propagates.
            throw e
        } finally {
            // watchLoading is cleared on Main even when the watch fails or is cancelled.
            withContext(NonCancellable + Dispatchers.Main) { watchLoading = false }
        }
    }

    /** Leave the watched share. */
    suspend fun stopWatch() = serialized { stopWatchInternal() }

    // Body shared by watch() and stopWatch(): runs under the serialized()
    // permit the caller already holds. The server-side close of each consumer
    // is bounded by a timeout and its failures are ignored.
    private suspend fun stopWatchInternal() {
        // Read first because watching is reset below, yet the remote id is still needed to build
        // consumer keys and close RPCs.
        val remote = watching
        // Remember the stopped share so its audio does not resume by itself.
        if (remote != 0) stoppedAudio.add(remote)
        watching = 0
        // Clear the viewer state on the main thread.
        withContext(Dispatchers.Main) {
            screenViewers = emptyList()
            viewersAvailable = false
        }
        // Kind and consumer id are saved before disposal, so the server close calls below can
        // still name each consumer.
        val closes = mutableListOf<Triple<String, String, Consumer>>()
        for (kind in listOf("screen", "screen_audio")) {
            consumers.remove("$remote:$kind")?.let { closes.add(Triple(kind, it.id, it)) }
        }
        // Disable audio tracks before disposing them.
        for (c in closes) (c.third.track as? AudioTrack)?.setEnabled(false)
        // Detach the video sink.
        clearVideo()
        // Local consumers are disposed before the server calls, so a slow or failing server never
        // keeps media playing.
        for (c in closes) disposeConsumer(c.third)
        for ((kind, id, _) in closes) {
            // Close the consumers on the server; failures and timeouts are ignored.
            runCatching {
                // Each close gets 2 s, and runCatching swallows the timeout and any RPC error.
                withTimeout(2_000) {
                    mediaMutate("voice.closeConsumer", obj("remoteId" to remote, "kind" to kind, "consumerId" to id))
                }
            }
        }
    }

    /**
     * Mute/deafen launch on the engine scope and apply under the serialized
     * permit, so they keep their order with other engine operations.
     */
    fun mute(value: Boolean) { scope.launch { serialized { MuteAction(this@VoiceEngine, value).run() } } }
    // Like mute, deafen is launched on scope and queued through serialized, keeping its order with
    // other engine operations.
    fun deafen(value: Boolean) { scope.launch { serialized { applyDeafen(value) } } }

  /** Stops the webcam if it is running, otherwise opens a camera and produces it on the send transport. */
  suspend fun toggleCamera() = serialized {
    // Marks the camera as busy on Main before any slow step.
    withContext(Dispatchers.Main) { CameraBusyOn(this@VoiceEngine)() }
    try {
      // A non-null camera means it is running, so this call turns it off and returns.
      if (camera != null) {
        releaseCamera()
        mediaMutate("voice.closeProducer", obj("kind" to "video"))
        mediaMutate("voice.updateState", obj("webcamEnabled" to false))
        return@serialized
      }
      val factory = factory ?: kotlin.error("\u8bf7\u5148\u8fde\u63a5\u8bed\u97f3 / Connect to voice first")
      val transport = send ?: kotlin.error("\u8bed\u97f3\u5c1a\u672a\u5c31\u7eea / Voice is not ready")
      // Camera2 is used where the platform supports it, otherwise Camera1 capturing to textures.
      val enumerator: CameraEnumerator =
        if (Camera2Enumerator.isSupported(app)) Camera2Enumerator(app) else Camera1Enumerator(true)
      // Prefer a front-facing camera, otherwise take the first one.
      val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
        ?: enumerator.deviceNames.firstOrNull()
        ?: throw IllegalStateException("\u6ca1\u6709\u53ef\u7528\u6444\u50cf\u5934 / No camera available")
      val ticket = activeTicket
      // The generation is bumped before the capturer exists, so its event handler is bound to this
      // start.
      cameraGeneration += 1L
      val generation = cameraGeneration
      val capturer = enumerator.createCapturer(deviceName, CaptureEventsHandler(this, ticket, generation)) ?: throw IllegalStateException("\u65e0\u6cd5\u6253\u5f00\u6444\u50cf\u5934 / Cannot open camera")
      camera = capturer
      cameraSource = factory.createVideoSource(false)
      cameraThread = SurfaceTextureHelper.create("InoriCamera", egl.eglBaseContext)
      capturer.initialize(cameraThread, app, cameraSource!!.capturerObserver)
      // Capture is requested at 640x480 and 30 fps.
      capturer.startCapture(640, 480, 30)
      cameraTrack = factory.createVideoTrack("inori-camera", cameraSource)
      // Wait for the first frame before producing, so a dead camera fails fast.
      val firstFrame = CompletableDeferred<Unit>()
      // Completes on the first frame; later frames call complete on an already completed deferred,
      // which has no effect.
      val sink = VideoSink { firstFrame.complete(Unit) }
      val videoTrack = cameraTrack!!
      videoTrack.addSink(sink)
      try {
        // Without a frame within 5 s the start fails and the catch below releases the camera.
        withTimeoutOrNull(5000L) { firstFrame.await() }
          ?: throw IllegalStateException("\u6444\u50cf\u5934\u6ca1\u6709\u4ea7\u751f\u753b\u9762 / Camera produced no frames")
      } finally {
        videoTrack.removeSink(sink)
      }
      // The session may have changed while waiting for a frame, so the ticket is checked before
      // producing.
      lifecycle.check(ticket)
      cameraProducer = transport.produce(object : Producer.Listener {
        override fun onTransportClose(producer: Producer) {}
      }, cameraTrack!!)
      mediaMutate("voice.updateState", obj("webcamEnabled" to true))
      withContext(Dispatchers.Main) { CameraStart(this@VoiceEngine, ticket, enumerator, deviceName)() }
    } catch (e: Exception) {
      // Local camera objects are always released; the server-side producer and state are cleared
      // only when the failure is not a cancellation.
      withContext(NonCancellable) { releaseCamera() }
      if (e !is CancellationException) {
        clearCameraState()
      }
      throw e
    } finally {
      withContext(NonCancellable + Dispatchers.Main) { CameraBusyOff(this@VoiceEngine)() }
    }
  }

    internal fun cameraFailed(ticket: Long, generation: Long, description: String) {
        // Launched on scope so a capturer callback returns at once; the work then queues behind
        // other engine operations.
        scope.launch {
            if (lifecycle.current(ticket)) serialized(ticket) {
                // Only react to failures of the camera session that is still active.
                reportCameraFailure(generation, description)
            }
        }
    }

    internal suspend fun clearCameraState() {
        try {
            // Both server calls share one 3 s limit, and any Throwable, including the timeout, is
            // only logged.
            withTimeout(3_000L) {
                mediaMutate("voice.closeProducer", obj("kind" to "video"))
                mediaMutate("voice.updateState", obj("webcamEnabled" to false))
            }
        } catch (error: Throwable) { DiagnosticLog.record("camera-state", error) }
    }

    internal suspend fun releaseCamera() {
        // Bumping the generation first makes callbacks from the capturer being released look
        // stale.
        cameraGeneration += 1
        val track = cameraTrack
        withContext(Dispatchers.Main) { clearVideoSinks(track) }
        // cameraOn is reset on the main thread; the rest of teardown stays on the caller's
        // dispatcher.
        withContext(Dispatchers.Main) { cameraOn = false }
        // Each teardown step is isolated so one failure does not skip the rest.
        runCatching { camera?.stopCapture() }
        // Teardown goes capture, producer, capturer, track, source and then the texture thread,
        // and each field is nulled so a second release does nothing.
        runCatching { cameraProducer?.close() }
        runCatching { cameraProducer?.dispose() }
        cameraProducer = null
        runCatching { camera?.dispose() }
        camera = null
        runCatching { cameraTrack?.dispose() }
        cameraTrack = null
        runCatching { cameraSource?.dispose() }
        cameraSource = null
        runCatching { cameraThread?.dispose() }
        cameraThread = null
    }

    // Stops the session and also stops the foreground service.
    fun close(): Job = stop(stopService = true)

    // Stops the session but leaves the foreground service running for a later join.
    fun suspendForReconnect(): Job = stop(stopService = false)

    private fun stop(stopService: Boolean): Job {
        // The ticket is invalidated before the stop is queued, so work still in flight under the
        // old ticket fails its next check instead of waiting for the stop task.
        val ticket = lifecycle.invalidate()
        return scope.launch {
            serialized(ticket) {
                StopEngineTask(this@VoiceEngine, stopService)()
            }
        }
    }

    // The shutdown path: it cancels jobs, clears state, releases consumers, camera, transports and
    // WebRTC objects, and optionally stops the service.
    suspend fun closeInternal(stopService: Boolean = true) {
        Log.i("InoriVoice", "media cleanup begin")
        // Background jobs are cancelled first so they stop before the state they use is torn down.
        watchdog?.cancel()
        telemetry?.cancel()
        telemetry = null
        viewerPolling?.cancel()
        viewerPolling = null
        speakingMeters.clear()
        availableScreens.clear()
        withContext(Dispatchers.Main) {
            speakingUsers = emptySet()
            screenViewers = emptyList()
            viewersAvailable = false
            watchLoading = false
        }
        watchdog = null
        clearVideo()
        reconciliation?.cancel(); reconciliation = null
        // Each subscription is removed so events from this session no longer reach the engine.
        subIds.forEach { rpc.unsubscribe(it) }
        subIds.clear()
        stoppedAudio.clear()
        currentChannel = 0
        watching = 0
        // A copy of the values is iterated, since disposeConsumer suspends, and failures of one
        // consumer are logged without skipping the rest.
        consumers.values.toList().forEach { consumer ->
            try {
                disposeConsumer(consumer)
            } catch (e: Exception) {
                DiagnosticLog.record("consumer-release", e)
            }
        }
        consumers.clear()
        releaseCamera()
        // Producer goes before transports and transports before device; the factory and audio
        // device module go last.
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
        // Audio focus is abandoned, then routing is stopped on Main and the mode is set back to
        // normal; failures there are swallowed.
        runCatching { focus?.let(audio::abandonAudioFocusRequest) }
        focus = null
        runCatching {
            withContext(Dispatchers.Main) {
                audioRouting.stop()
            }
            audio.mode = AudioManager.MODE_NORMAL
        }
        // The service is stopped and then marked as stopping on Main.
        if (stopService) withContext(Dispatchers.Main) {
            app.stopService(Intent(app, VoiceService::class.java))
            VoiceService.markStopping()
        }
        // Observable video, node and camera state are reset on Main last, after every media object
        // is gone.
        withContext(Dispatchers.Main) {
            video = null
            node = ""
            cameraOn = false
        }
        Log.i("InoriVoice", "media cleanup complete")
        // The disconnected state is reported last, so callers see it only after cleanup has
        // finished.
        state("已断开 / Disconnected")
    }
}
