/*
 * Renders the localized Save label inside a button row, used as the content of
 * RolesSheetSaveButton.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 保存按钮文本 */
internal class RolesSheetSaveText(private val model: InoriModel) {
    @Composable operator fun RowScope.invoke() { Text(model.t("保存", "Save")) }
}
