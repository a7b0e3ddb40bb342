/*
 * Suspends the caller until the supplied first-frame deferred is completed.
 */
package chat.inorivoice.android

import kotlinx.coroutines.CompletableDeferred

internal class FirstFrameWaiter(private val firstFrame: CompletableDeferred<Unit>) {
    suspend operator fun invoke() = firstFrame.await()
}
