/*
 * Draws the outlined chat bubble icon with a content description picked by model.t from Chinese
 * and English text.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ServerRailMessagesIcon(
    private val model: InoriModel,
) {
    @Composable
    operator fun invoke() {
        Icon(InoriIcons.chatBubbleOutline, model.t("私信", "Messages"))
    }
}
