package chat.inorivoice.android

import android.util.Log
import io.github.garvitia.mediasoup.Consumer
import java.util.concurrent.CancellationException

class VoiceEngine(
    internal val rpc: Rpc,
    internal val lifecycle: VoiceLifecycle
) {
    private var activeTicket = 0L
    internal var watching = 0
    internal val availableScreens = mutableSetOf<Int>()
    internal val consumers = linkedMapOf<String, Consumer>()
    internal val stoppedAudio = mutableSetOf<Int>()

    /* Pulls the server's producer list and brings the local consumers in line with it:
     * stale consumers are disposed, unwatched screen audio is dropped and missing media is received. */
    internal suspend fun reconcile() {
        // Read before the suspending query so the check afterwards uses the ticket from when this
        // pull started.
        val ticket = activeTicket
        val state = jo(rpc.query("voice.getProducers"))
        lifecycle.check(ticket)
        val obsolete = obsoleteMediaConsumers(
            state,
            consumers.mapValues { it.value.producerId },
            consumers.mapValues { it.value.id }
        )
        for (key in obsolete) {
            consumers.remove(key)?.let { disposeConsumer(it) }
        }
        val screens = state.optJSONArray("remoteScreenIds")
        if (screens != null) {
            // Cleared only when the server sends the list; if the field is absent, the previous
            // screen set is kept.
            availableScreens.clear()
            for (i in 0 until screens.length()) {
                availableScreens.add(screens.getInt(i))
            }
            for (remote in availableScreens.filter { it != watching }) {
                consumers.remove("$remote:screen_audio")?.let { disposeConsumer(it) }
            }
        }
        for ((field, kind) in listOf("remoteAudioIds" to "audio", "remoteScreenAudioIds" to "screen_audio")) {
            val ids = state.optJSONArray(field) ?: continue
            for (i in 0 until ids.length()) {
                val remote = ids.getInt(i)
                if (kind == "screen_audio" &&
                    !shouldReceiveSharedAudio(remote in availableScreens, remote == watching, remote in stoppedAudio)
                ) {
                    continue
                }
                receiveAvailable(remote, kind)
            }
        }
        val watched = watching
        // Zero means no screen is watched; a watched screen no longer listed is not received.
        if (watched == 0 || watched !in availableScreens) return
        receiveAvailable(watching, "screen")
    }

    private suspend fun receiveAvailable(remote: Int, kind: String) {
        try {
            consume(remote, kind)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures for one remote are only logged, so the remaining media is still received.
            Log.w("InoriVoice", "Receive negotiation failed ($kind); will reconcile")
        }
    }
}
