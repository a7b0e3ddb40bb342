/*
 * Shows the label for the prompt's later choice inside a row.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.UpdatePromptLaterLabel(model: InoriModel) {
    Text(model.t("\u7a0d\u540e", "Later"))
}
