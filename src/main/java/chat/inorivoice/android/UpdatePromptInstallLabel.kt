/*
 * Shows the update button label, with one text pair when an installer is present and another when
 * it is null.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.UpdatePromptInstallLabel(updates: AppUpdates, model: InoriModel) {
    Text(if (updates.installer != null) {
        model.t("\u5b89\u88c5\u66f4\u65b0", "Install")
    } else {
        model.t("\u4e0b\u8f7d\u66f4\u65b0", "Download")
    })
}
