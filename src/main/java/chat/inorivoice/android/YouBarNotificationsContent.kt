/*
 * Draws a notifications glyph inside a Box; tapping it switches the model's tab to notifications.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class YouBarNotificationsContent(private val m: InoriModel) {

    @Composable
    fun BoxScope.invoke() {
        Glyph(
            InoriIcons.notificationsNone,
            m.t("通知", "Notifications"),
            remember(m) { { m.tab = "notifications" } }
        )
    }
}
