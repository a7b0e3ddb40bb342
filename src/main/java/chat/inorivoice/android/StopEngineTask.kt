/*
 * Runs engine.closeInternal under NonCancellable, so cancelling the caller cannot interrupt
 * shutdown midway.
 */
package chat.inorivoice.android

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class StopEngineTask(private val engine: VoiceEngine, private val stopService: Boolean) {
    suspend operator fun invoke() {
        withContext(NonCancellable) { engine.closeInternal(stopService) }
    }
}
