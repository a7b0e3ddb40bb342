/*
 * Toggles one emoji reaction on a message, then clears the selected message.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReactionToggleAction(
    private val model: InoriModel,
    private val msg: JSONObject,
    private val emoji: String,
    private val selected: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        model.action("messages.toggleReaction", obj("messageId" to id(msg), "emoji" to emoji))
        // If the action call throws, this line is never reached and the selection stays set.
        selected.value = null
    }
}
