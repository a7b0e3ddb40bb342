/*
 * Draws row i of a channel list inside a lazy list, from the backing items and the shared
 * InoriModel. Items whose type is VOICE are handed to VoiceChannel. Every other item becomes a
 * clickable row with an icon and the channel name. The row's background and text style follow
 * whether the channel is the model's current one and whether it has unread messages, and a click
 * runs a ChannelClick built from the model and item.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * items is read by the index the lazy list passes in, so it must hold an entry for every index the
 * list asks for.
 */
internal class ChannelListItem(
    private val items: List<JSONObject>,
    private val model: InoriModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Voice channels draw their own row
        if (s(item, "type") == "VOICE") return VoiceChannel(model, item)
        // animateItem is only available on LazyItemScope, so the scope is entered just to build
        // the first modifier. clip comes before background and clickable so both the fill and the
        // ripple get rounded corners. remember keys the click handler on model and item, so a new
        // one is made only when either changes.
        Row(
            with(scope) { Modifier.fillMaxWidth().animateItem() }.clip(RoundedCornerShape(8.dp)).background(
                when {
                    // Selection is tested first, so the current channel shows surfaceVariant even
                    // when it has unread messages.
                    model.channel == id(item) -> MaterialTheme.colorScheme.surfaceVariant
                    model.unreadCount(id(item)) > 0 -> MaterialTheme.colorScheme.onSurface.copy(alpha = .055f)
                    else -> Color.Transparent
                }
            ).clickable(onClick = remember(model, item) { ChannelClick(model, item)::invoke }).heightIn(min = 44.dp).padding(
                horizontal = 8.dp,
                vertical = 6.dp,
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // FORUM gets the forum icon; any other non-voice type gets the tag icon.
            Icon(
                if (s(item, "type") == "FORUM") InoriIcons.forum else InoriIcons.tag, null, Modifier.size(21.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // weight(1f) gives the name the rest of the row, cut to one line with an ellipsis;
            // unread channels use onSurface and SemiBold.
            Text(
                s(item, "name"), color = if (model.unreadCount(id(item)) > 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, fontWeight = if (model.unreadCount(id(item)) > 0) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 10.dp).weight(1f)
            )
        }
    }
}
