/*
 * Runs the block and stores any ordinary exception's message as the model error, or "Error" when
 * the message is null.
 */
package chat.inorivoice.android

import java.util.concurrent.CancellationException

internal suspend fun runGuarded(block: suspend () -> Unit, model: InoriModel) {
    try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        model.error = error.message ?: "Error"
    }
}
