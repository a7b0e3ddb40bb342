/*
 * Draws a size-40 avatar for whatever model.user returns for items[index].
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable internal fun LazyItemScope.VoiceJoinSheetAvatarItem(
    items: List<Int>,
    model: InoriModel,
    index: Int,
) {
    // index must lie within items, or the lookup throws.
    Avatar(model, model.user(items[index]), 40)
}
