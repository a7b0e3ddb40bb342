/*
 * Suspends until a value arrives on the model's retry channel, then consumes it.
 */
package chat.inorivoice.android

internal suspend fun awaitRetrySignal(model: InoriModel) {
    model.retrySignal.receive()
}
