/*
 * Renders one notification's subtitle line: the author's name, the creation time, and a trailing
 * dot while the notification is unread.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

internal class NotificationSubtitle(private val m: InoriModel, private val notification: JSONObject) {
    @Composable
    fun RowScope.Content() {
        // A missing createdAt reads as 0, so the epoch time is shown; a readAt that is absent or
        // JSON null counts as unread and appends " •".
        Text(m.name(id(notification,"authorId"))+" · "+DateFormat.getDateTimeInstance().format(Date(notification.optLong("createdAt")))+if(notification.isNull("readAt")) " •" else "")
    }
}
