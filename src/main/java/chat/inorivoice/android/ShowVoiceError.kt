/*
 * Sets the model error to the given message, replacing any earlier one.
 */
package chat.inorivoice.android

internal suspend fun showVoiceError(model: InoriModel, message: String) {
    model.error = message
}
