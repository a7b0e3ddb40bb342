/*
 * Hands the call to the model only when its generation matches the current session; a call from an
 * older generation is dropped.
 */
package chat.inorivoice.android

internal suspend fun receiveIfCurrent(generation: Long, model: InoriModel, value: Any?) {
    if (generation == model.sessionGeneration) model.receiveCall(jo(value))
}
