/*
 * Draws one reaction emoji as padded 24sp text, with semantics that supply a spoken description
 * for that emoji.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ReactionEmojiContent(
    private val emoji: String,
    private val model: InoriModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on model and emoji, so recompositions reuse one description object until either
        // changes, which keeps the semantics modifier's argument stable.
        val description = remember(model, emoji) {
            ReactionDescription(model, emoji)
        }
        Text(
            emoji,
            fontSize = 24.sp,
            modifier = Modifier
                .padding(12.dp)
                .semantics(properties = description)
        )
    }
}
