package chat.inorivoice.android

internal suspend fun applyVoiceState(model: InoriModel, s: String) {
    // Stored unchecked; any string replaces the previous voice state.
    model.voiceState = s
}
