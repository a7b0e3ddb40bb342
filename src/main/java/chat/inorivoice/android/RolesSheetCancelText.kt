/*
 * Renders the localized Cancel label inside a button row, picking Chinese or English text through
 * the model's t function.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 取消按钮文本 */
private class RolesSheetCancelText(private val model: InoriModel) {
    @Composable operator fun RowScope.invoke() { Text(model.t("取消", "Cancel")) }
}
