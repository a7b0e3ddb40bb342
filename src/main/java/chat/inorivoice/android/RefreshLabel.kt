/*
 * Label text for the refresh button, passed to m.t as a Chinese and English pair inside a row.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RefreshLabel(private val m: InoriModel) {
    @Composable
    fun RowScope.Content() {
        Text(m.t("刷新","Refresh"))
    }
}
