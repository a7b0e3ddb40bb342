/*
 * Shows the size of the model's notifications as plain text, so an empty collection shows 0.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun RowScope.YouBarNotificationCount(m: InoriModel) {
    Text(m.notifications.size.toString())
}
