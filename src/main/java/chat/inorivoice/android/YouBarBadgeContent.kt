/*
 * Draws a Material badge with the notification count inside a Box, only while the model holds any
 * notifications.
 */
package chat.inorivoice.android

import androidx.compose.runtime.Composable

internal class YouBarBadgeContent(private val m: InoriModel) {

    @Composable
    fun androidx.compose.foundation.layout.BoxScope.invoke() {
        if (m.notifications.isNotEmpty()) {
            androidx.compose.material3.Badge {
                YouBarNotificationCount(m)
            }
        }
    }
}
