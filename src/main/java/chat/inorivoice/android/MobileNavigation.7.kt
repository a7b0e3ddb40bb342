package chat.inorivoice.android

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.json.JSONObject

// Small state-setting and state-reading callbacks used by the mobile screens, plus the voice join
// permission result handler.

private fun voiceJoinSheetMuteState(state: MutableState<Boolean>): Boolean = state.value

private fun setVoiceJoinSheetMuteState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onVoiceJoinPermissionResult(
    model: InoriModel,
    dismissSheet: () -> Unit,
    muteState: MutableState<Boolean>,
    channel: JSONObject,
    granted: Boolean,
) {
    if (granted) {
        // The sheet's mute choice is applied before joining, so the channel is entered already
        // muted or unmuted as chosen.
        model.setMuted(voiceJoinSheetMuteState(muteState))
        // Join the channel in the background once the microphone permission is granted
        model.run { model.joinVoice(channel) }
        dismissSheet()
    } else {
        // On denial nothing is joined and the sheet stays open; the error is given both a Chinese
        // and an English message.
        model.setError(model.t("需要麦克风权限才能加入语音", "Microphone permission required"))
    }
}

private fun setMobileRootValue19(state: MutableState<String>, value: String) { state.value = value }

private fun setMobileRootValue22(state: MutableState<String>, value: String) { state.value = value }

/**
 * Returns the raw count of dp units, not pixels; 12.dp gives 12f.
 */
private fun serverRailDpValue(state: State<Dp>): Float = state.value.value

private fun serverRailColorValue(state: State<Color>): Color = state.value

private fun setChannelListFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setYouBarFloatValue(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setSettingsHubText114(state: MutableState<String>, value: String) { state.value = value }

private fun setSettingsHubText118(state: MutableState<String>, value: String) { state.value = value }
