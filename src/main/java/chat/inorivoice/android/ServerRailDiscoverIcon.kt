/*
 * Draws the explore icon with a content description picked by model.t from Chinese and English
 * text.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ServerRailDiscoverIcon(
    private val model: InoriModel,
) {
    @Composable
    operator fun invoke() {
        Icon(InoriIcons.explore, model.t("发现服务器", "Discover servers"))
    }
}
