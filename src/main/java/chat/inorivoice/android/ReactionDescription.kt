/*
 * Sets a semantics node's content description to a label from the model, followed by the emoji.
 */
package chat.inorivoice.android

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class ReactionDescription(
    private val model: InoriModel,
    private val emoji: String
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "${model.t("回应", "React")} $emoji"
    }
}
