/*
 * Coroutine exception handler for voice work: it logs each failure and reports its message through
 * the engine, with a generic text when there is none.
 */
package chat.inorivoice.android

import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class VoiceExceptionHandler(
    private val engine: VoiceEngine,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Cancellation is normal teardown, not an error to show.
        if (exception is CancellationException) {
            return
        }

        DiagnosticLog.record("voice", exception)
        engine.error(exception.message ?: "Voice operation failed")
    }
}
