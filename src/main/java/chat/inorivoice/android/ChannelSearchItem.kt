/*
 * Lazy-list item that shows the channel search field, reading and writing the query through the
 * shared mutable state.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ChannelSearchItem(
    private val model: InoriModel,
    private val query: MutableState<String>,
) {
    @Composable operator fun invoke(item: LazyItemScope) {
        ChannelSearch(model, query.value, { query.value = it })
    }
}
