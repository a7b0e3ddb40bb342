package chat.inorivoice.android

import io.github.garvitia.mediasoup.Consumer
import io.github.garvitia.mediasoup.Device
import io.github.garvitia.mediasoup.RecvTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

// Starts the telemetry and viewer polling jobs, and consumes remote media streams and hands them
// to the video or audio path.
internal class VoiceEngine {
    private val rpc = Rpc()
    private val scope = CoroutineScope(Dispatchers.Default)
    private val lifecycle = VoiceLifecycle()
    private var recv: RecvTransport? = null
    private var telemetry: Job? = null
    private var viewerPolling: Job? = null
    private var current = 0
    private var device: Device? = null
    private var watching = 0
    private var silent = false
    private val consumers = linkedMapOf<String, Consumer>()
    private var track: AudioTrack? = null
    private val availableScreens = mutableSetOf<Int>()
    private val stoppedAudio = mutableSetOf<Int>()

    private fun startTelemetry(ticket: Long) {
        telemetry = scope.launch {
            // runCatching keeps one failing telemetry tick from ending the loop.
            while (isActive && lifecycle.current(ticket)) { delay(350); runCatching { serialized(ticket, telemetryBlock()) } }
        }
        viewerPolling = scope.launch {
            while (isActive && lifecycle.current(ticket)) {
                delay(3_000)
                val selected = serialized(ticket, selectedBlock())
                // Skips the tick when there is no remote or no consumer id to report.
                if (selected.first == 0 || selected.second == null) continue
                try {
                    mediaMutate(
                        "voice.reportScreenReception",
                        obj("remoteId" to selected.first, "consumerId" to selected.second),
                    )
                    val viewers = jo(rpc.query("voice.screenViewers", obj("remoteId" to selected.first)))
                    // Re-checked after the query suspends, so viewers from an old session are
                    // never applied.
                    lifecycle.check(ticket)
                    serialized(ticket, viewersBlock(selected, viewers))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Any other failure is recovered on the main thread while the session is still current.
                    if (lifecycle.current(ticket)) {
                        withContext(Dispatchers.Main) { recoveryBlock() }
                    }
                }
            }
        }
    }

    private suspend fun consume(remote: Int, kind: String) {
        if (kind == "screen_audio" && !shouldReceiveSharedAudio(
            availableScreens.contains(remote),
            remote == watching,
            remote in stoppedAudio,
        )) return
        val key = "$remote:$kind"
        if (key in consumers || current == 0) return
        // The consumer is created paused and is resumed only after it has been recorded.
        val consumer = jo(mediaMutate("voice.consume", obj("remoteId" to remote, "kind" to kind, "paused" to true, "rtpCapabilities" to JSONObject(device!!.rtpCapabilities)))).let {
            recv!!.consume(
                object : Consumer.Listener {
                    override fun onTransportClose(consumer: Consumer) = Unit
                },
                s(it, "consumerId"), s(it, "producerId"), if (kind.contains("audio")) "audio" else "video", it.getJSONObject("consumerRtpParameters").toString(),
            )
        }
        // Stored before resuming, so a second call for the same key during the suspension returns
        // early at the duplicate check.
        consumers[key] = consumer
        try {
            mediaMutate("voice.resumeConsumer", obj("remoteId" to remote, "kind" to kind, "consumerId" to consumer.id))
        } catch (cause: Exception) {
            consumers.remove(key)
            // NonCancellable lets the disposal finish even when the failure is itself a
            // cancellation.
            withContext(NonCancellable) { disposeConsumer(consumer) }
            throw cause
        }
        when (val received = consumer.track) {
            is AudioTrack -> received.setEnabled(!silent)
            is VideoTrack -> withContext(Dispatchers.Main) { setVideo(received) }
        }
    }

}
