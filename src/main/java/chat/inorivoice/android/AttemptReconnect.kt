/*
 * Runs one reconnect with the current RPC token as a child coroutine, and keeps it on the model
 * only while it is pending.
 */
package chat.inorivoice.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

internal suspend fun CoroutineScope.attemptReconnect(model: InoriModel) {
    val reconnectAttempt: Deferred<Unit> = async {
        // A connect taking longer than 30 seconds is cancelled with a timeout exception.
        withTimeout(30_000) { model.connect(model.rpc.token) }
    }
    model.reconnectAttempt = reconnectAttempt
    try {
        reconnectAttempt.await()
    } finally {
        // Cleared on success, timeout or cancellation alike.
        model.reconnectAttempt = null
    }
}
