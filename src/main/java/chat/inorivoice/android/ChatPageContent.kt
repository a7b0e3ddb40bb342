/*
 * Wraps ChatPage in a callable object that holds the shared InoriModel.
 */
package chat.inorivoice.android

import androidx.compose.runtime.Composable

internal class ChatPageContent(private val model: InoriModel) {
    @Composable
    operator fun invoke() {
        ChatPage(model)
    }
}
