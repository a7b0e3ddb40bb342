package chat.inorivoice.android

import io.github.garvitia.mediasoup.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.webrtc.AudioTrack

class VoiceEngine {

    // The remote whose screen share is being watched, or 0. One at a time.
    // Its consumers are keyed remoteId:kind ("screen" and "screen_audio").
    private var watching: Int = 0

    /**
     * Join a remote's screen share: leave any current watch, record the
     * remote, and consume its screen and screen_audio.
     */
    suspend fun watch(remote: Int) = serialized {
        // Runs on the main thread before any consume round-trip.
        withContext(Dispatchers.Main) { watchSetup() }
        try {
            // A new watch first leaves the old one. Going via stopWatch()
            // would queue behind this very task.
            stopWatchInternal()
            // Set only after stopWatchInternal(), which reads watching to find the old consumers
            // and then resets it to 0.
            watching = remote
            // Watching again re-arms audio that was stopped for this remote.
            stoppedAudio.remove(remote)
            consume(remote, "screen")
            receiveAvailable(remote, "screen_audio")
        } catch (e: Exception) {
            // Clean up the failed watch before rethrowing.
            withContext(NonCancellable) { watchCancelled() }
            // CancellationException is an Exception too, so a cancelled watch also runs
            // watchCancelled() and still propagates.
            throw e
        } finally {
            withContext(NonCancellable + Dispatchers.Main) { watchFinished() }
        }
    }

    /** Leave the watched share. */
    suspend fun stopWatch() = serialized { stopWatchInternal() }

    // Body shared by watch() and stopWatch(): runs under the serialized()
    // permit the caller already holds. The server-side close of each consumer
    // is bounded by a timeout and its failures are ignored.
    private suspend fun stopWatchInternal() {
        val remote = watching
        // Remember the stopped share so its audio does not resume by itself.
        if (remote != 0) stoppedAudio.add(remote)
        watching = 0
        // Clear the viewer state on the main thread.
        withContext(Dispatchers.Main) {
            setScreenViewers(emptyList())
            setViewersAvailable(false)
        }
        // Kind and id are captured before disposal, so the server close can still name each
        // consumer afterwards.
        val closes = mutableListOf<Triple<String, String, Consumer>>()
        for (kind in listOf("screen", "screen_audio")) {
            consumers.remove("$remote:$kind")?.let { closes.add(Triple(kind, it.id, it)) }
        }
        // Disable audio tracks before disposing them.
        for (c in closes) (c.third.track as? AudioTrack)?.setEnabled(false)
        // Detach the video sink.
        clearVideo()
        // Disposal comes only after the audio is disabled and the video sink is detached.
        for (c in closes) disposeConsumer(c.third)
        for ((kind, id, _) in closes) {
            // Close the consumers on the server; failures and timeouts are ignored.
            runCatching {
                // Each server close waits at most 2,000 ms while the serialized permit is held, so
                // leaving both kinds can add about 4 s before the next queued operation runs.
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
    fun mute(value: Boolean) { scope.launch { serialized { applyMute(value) } } }
    fun deafen(value: Boolean) { scope.launch { serialized { applyDeafen(value) } } }

}
