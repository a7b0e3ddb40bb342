/*
 * Label text for the earlier-notifications button, given to m.t as a Chinese and English pair
 * inside a row.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class EarlierNotificationsLabel(private val m: InoriModel) {
    @Composable
    fun RowScope.Content() {
        Text(m.t("更早通知","Earlier notifications"))
    }
}
