/*
 * Draws one quick-reaction emoji of a lazy list as a round Surface whose click runs a
 * ReactionToggleAction for the message.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * Holds the list and the message for one row of reactions; the lazy list calls invoke with each
 * item's index, which must lie within items.
 */
class QuickReactionItemContent(
    private val items: List<Any?>,
    private val model: InoriModel,
    private val msg: JSONObject,
    private val selected: MutableState<JSONObject?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a String; any other element throws a ClassCastException here.
        val emoji = items[index] as String
        // Remembered so Surface gets the same click and content lambdas while model, msg and emoji
        // stay unchanged.
        val onClick = remember(model, msg, emoji) {
            ReactionToggleAction(model, msg, emoji, selected)
        }
        // Rebuilt only when emoji or model changes; msg and selected play no part in what it
        // draws.
        val content = remember(emoji, model) {
            ReactionEmojiContent(emoji, model)
        }
        Surface(
            onClick = onClick,
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = { content() }
        )
    }
}
