/*
 * Draws a forum channel's posts as cards in the chat list, one card per index. Each card shows the
 * title, up to three lines of content, and the author with a reply count. ChatPage builds one
 * instance per recomposition over the message list and calls it for each lazy item. A click goes
 * through forumItemClick to the model's openThread, which sets a thread. ChatPage then renders
 * ordinary message rows, because it uses post cards only while no thread is open.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Renders one post card per index; a click anywhere on the card passes that post to
 * forumItemClick.
 */
internal class ForumPostItemContent(
    private val items: List<Any>,
    private val model: InoriModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a JSONObject; any other type throws ClassCastException here.
        val post = items[index] as JSONObject
        // The whole surface takes the click, and tonalElevation tints it against the list's
        // background.
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { forumItemClick(model, post) },
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 2.dp,
        ) {
            // The card's three texts stack in one padded column: title, body, then author and
            // reply count.
            Column(Modifier.padding(16.dp)) {
                // The content given as the third argument is cut to at most 48 characters; shorter
                // content is kept whole.
                Text(
                    text = s(post, "forumTitle", plain(s(post, "content")).take(48)),
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The body repeats the content as plain text and cuts it to three lines with an
                // ellipsis, while the title allows only two.
                Text(
                    plain(s(post, "content")),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // optInt gives 0 when replyCount is missing or not a number, so this line still
                // renders a count.
                Text(
                    model.name(id(post, "userId")) + " · " + post.optInt("replyCount") + " " +
                        model.t("条回复", "replies"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** A post's card opens the post: its thread. */
private fun forumItemClick(model: InoriModel, post: JSONObject) = model.openThread(post)
