/*
 * Draws the add icon tinted with the theme's primary colour, with its content description picked
 * by model.t from Chinese and English text.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class ServerRailAddIcon(
    private val model: InoriModel,
) {
    @Composable
    operator fun invoke() {
        Icon(
            InoriIcons.add,
            model.t("添加服务器", "Add server"),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
