package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A lazy-list item's content that shows a fixed message that depends only on model.
 */
internal class SettingsHubEmptyState(
    private val model: InoriModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        androidx.compose.material3.Text(
            text = model.t("没有匹配的设置", "No matching settings"),
            modifier = Modifier.padding(20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
