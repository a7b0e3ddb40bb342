/*
 * Runs for one lifecycle ticket, checking transport health every two seconds until the scope is
 * cancelled, the ticket goes stale, or recovery is reached.
 */
package chat.inorivoice.android

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class TransportRecoveryLoop(
    private val engine: VoiceEngine,
    private val ticket: Long,
) {
    // Polls transport health and requests a single recovery once it is needed.
    suspend fun run(scope: CoroutineScope) {
        while (true) {
            if (!scope.isActive || !engine.lifecycle.current(ticket)) {
                return
            }

            delay(2_000L)
            if (!engine.health.needsRecovery(SystemClock.elapsedRealtime())) {
                continue
            }

            Log.w("InoriVoice", "transport recovery requested")
            // Rechecked after the wait, and recovery is skipped while the rpc link is down, yet
            // the loop still ends.
            if (engine.lifecycle.current(ticket) && engine.rpc.connected) {
                engine.recover()
            }
            return
        }
    }
}
