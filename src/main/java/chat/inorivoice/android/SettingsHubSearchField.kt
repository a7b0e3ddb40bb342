/*
 * Renders a single-line search box whose text is read from and written back to a shared mutable
 * state, so whoever holds that state sees each edit.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A lazy-list item's content: an instance is invoked with the item's scope.
 */
internal class SettingsHubSearchField(
    private val query: MutableState<String>,
    private val model: InoriModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading query.value here ties this item to the state, so each edit recomposes it with
        // the new text.
        val value = query.value
        // The change callback is remembered per query object, so recompositions reuse the same
        // lambda until a different state is passed in.
        OutlinedTextField(
            value = value,
            onValueChange = remember(query) { { query.value = it } },
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = { androidx.compose.material3.Icon(InoriIcons.search, contentDescription = null) },
            placeholder = { androidx.compose.material3.Text(model.t("搜索设置", "Search settings")) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
    }
}
