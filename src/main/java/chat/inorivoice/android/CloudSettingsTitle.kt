/*
 * Shows the large section heading for account sync and the inbox inside a lazy list item, styled
 * with titleLarge.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class CloudSettingsTitle(private val m: InoriModel) {
    @Composable
    fun LazyItemScope.Content() {
        Text(m.t("账号同步与收件箱", "Account sync & inbox"), style=MaterialTheme.typography.titleLarge)
    }
}
