/*
 * Drives a loop that wakes every 10 seconds and runs reconcile through the engine's
 * ticket-serialized path, until the scope is cancelled or the channel becomes 0.
 */
package chat.inorivoice.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Periodically reconciles media state while the session stays current.
internal suspend fun CoroutineScope.runMediaRefresh(engine: VoiceEngine, ticket: Long) {
    while (isActive && engine.currentChannel != 0) {
        delay(10_000)
        try {
            engine.serialized(ticket) { engine.reconcile() }
        } catch (error: Exception) {
            // Cancellation is rethrown so the loop ends instead of being reported as a refresh
            // failure.
            if (error is CancellationException) throw error
            // Failures while the RPC link is down are dropped silently, and the loop tries again
            // on the next tick.
            if (engine.rpc.connected) {
                engine.error(error.message ?: "Media refresh failed")
            }
        }
    }
}
