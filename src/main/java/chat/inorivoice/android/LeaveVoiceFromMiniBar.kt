/*
 * Delegates to the model's suspending leaveVoice and must be called from a coroutine.
 */
package chat.inorivoice.android

private suspend fun leaveVoiceFromMiniBar(model: InoriModel) {
    model.leaveVoice()
}
