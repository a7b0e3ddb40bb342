/*
 * Renders a lazy-list row with the group icon that switches model.tab to "friends" when tapped,
 * passing both Chinese and English label text to model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class OwnProfileFriendsRow(
    private val model: InoriModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ActionRow(
            InoriIcons.group,
            model.t("我的好友", "Your friends"),
            { model.tab = "friends" },
        )
    }
}
