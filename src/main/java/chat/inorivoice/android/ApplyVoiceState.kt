/*
 * Stores the given voice state string on the model, replacing its previous value.
 */
package chat.inorivoice.android

internal suspend fun applyVoiceState(model: InoriModel, state: String) {
    model.voiceState = state
}
