/*
 * Labels a channel action by comparing the model's voiceChannel with that channel's id.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable private fun RowScope.VoiceReturnOrJoinLabel(m: InoriModel, ch: JSONObject) {
    // When voiceChannel equals id(ch), the label reads "Return to call"; for any other value it
    // reads "Join voice".
    Text(if (m.voiceChannel == id(ch)) m.t("返回通话", "Return to call") else m.t("加入语音", "Join voice"))
}
