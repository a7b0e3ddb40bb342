/*
 * Shows micOff or mic depending on startMuted, with a description that m.t builds from both
 * Chinese and English text.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun VoiceJoinMuteIcon(m: InoriModel, startMuted: MutableState<Boolean>) {
    // Reading value here means a change to startMuted redraws the icon.
    val muted = startMuted.value
    Icon(if (muted) InoriIcons.micOff else InoriIcons.mic, m.t("加入前静音", "Join muted"))
}
