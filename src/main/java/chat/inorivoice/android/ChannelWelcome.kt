/*
 * Renders the header at the top of a conversation: a circular icon, a bold title and a short note.
 * Each element uses isDirectMessage to choose between direct-message and channel wording. Text
 * goes through t, which receives both language variants of each string.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ChannelWelcome(m: InoriModel) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The icon has no content description, so screen readers skip it; 16 dp of padding around
        // a 32 dp glyph makes a 64 dp circle.
        Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant) {
            Icon(
                if (m.isDirectMessage()) InoriIcons.chatBubbleOutline else InoriIcons.tag,
                null,
                Modifier.padding(16.dp).size(32.dp)
            )
        }
        // Direct messages show only the conversation title, while channels get the localized
        // welcome prefix joined in front of it.
        Text(
            if (m.isDirectMessage()) m.conversationTitle() else m.t("欢迎来到 ", "Welcome to ") + m.conversationTitle(),
            Modifier.padding(top = 16.dp, bottom = 8.dp), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold
        )
        Text(
            if (m.isDirectMessage()) m.t("这是你们对话的开始。", "This is the beginning of your conversation.")
            else m.t("这是这段对话的开始。", "This is the beginning of this channel."),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
