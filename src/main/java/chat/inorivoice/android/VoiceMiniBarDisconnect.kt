/*
 * Fills a row with a disconnect action: an 18 dp call-end icon followed by a 12 sp label that m.t
 * builds from both Chinese and English text.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun RowScope.VoiceMiniBarDisconnect(
    m: InoriModel,
) {
    // The content description is null because the Text beside the icon already names the action.
    Icon(InoriIcons.callEnd, null, Modifier.size(18.dp))
    // The start padding puts 4 dp between the icon and the label.
    Text(m.t("断开连接", "Disconnect"), Modifier.padding(start = 4.dp), fontSize = 12.sp)
}
