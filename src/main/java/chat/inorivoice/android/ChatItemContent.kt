/*
 * Renders one chat message as an item of a lazy list, looked up by index, with a day separator, an
 * avatar or indent, a name and time header, a reply preview, an optional forum title, rich
 * content, attachments and a replies button. The class holds the message list, the model and two
 * caller-owned MutableStates: the selected message and the image being previewed. Small top-level
 * factories build the click lambdas, and each lambda is remembered with its captured values as
 * keys, so recomposition reuses it until the model, item or URL changes.
 */
package chat.inorivoice.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * A tap needs an onClick for combinedClickable; this shared lambda makes a tap do nothing, so only
 * a long press selects.
 */
private val noOpClick: () -> Unit = {}

/**
 * When the reply swipe fires, the captured message becomes the model's reply target.
 */
private fun replyAction(model: InoriModel, kept: JSONObject): () -> Unit {
    return { model.setReplyTo(kept) }
}

/**
 * A long press writes the message into the shared selected state, which the caller reads.
 */
private fun selectAction(kept: JSONObject, selected: MutableState<JSONObject?>): () -> Unit {
    return { selected.value = kept }
}

/**
 * The profile is opened by the message's "userId" field, not its own id.
 */
private fun avatarAction(model: InoriModel, kept: JSONObject): () -> Unit {
    return { model.openProfile(kept.id("userId")) }
}

private fun repliesAction(model: InoriModel, kept: JSONObject): () -> Unit {
    return { model.loadReplies(kept.id()) }
}

private fun openFileAction(url: String?, context: Context): () -> Unit {
    return { openUrl(context, url) }
}

private fun imagePreviewAction(url: String?, imagePreview: MutableState<String?>): () -> Unit {
    return { imagePreview.value = url }
}

@Composable
private fun FileLinkLabel(file: JSONObject) {
    // Uses originalName if present, falling back to name.
    Text(file.s("originalName", file.s("name")))
}

@Composable
private fun RepliesLabel(kept: JSONObject, model: InoriModel) {
    // The button toggles: it shows "Close" while this message is the open thread root, otherwise
    // for example replyCount 3 gives "3 replies".
    val title = if (model.openThreadRoot == kept.id()) "Close" else kept.optInt("replyCount").toString() + " replies"
    Text(title)
}

class ChatItemContent(private val items: List<JSONObject>, private val model: InoriModel, private val selected: MutableState<JSONObject?>, private val context: Context, private val imagePreview: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item: JSONObject = items[index]
        // The previous message comes from model.messages; at index 0, getOrNull(-1) returns null,
        // so a separator is forced and grouping gets no predecessor.
        val previous = model.messages.getOrNull(index - 1)
        // A missing createdAt gives optLong 0, which formats as the epoch day in the default time
        // zone.
        val date: String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(item.optLong("createdAt")))
        // Days are compared as formatted strings, so a message at 23:50 followed by one at 00:10
        // the next local day gets a separator.
        val showDate: Boolean = previous == null || SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(previous.optLong("createdAt"))) != date
        val grouped: Boolean = canGroupMessages(previous, item)
        // Day separator when the previous message is from another day
        if (showDate) Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(Modifier.weight(1f))
            Text(date, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            HorizontalDivider(Modifier.weight(1f))
        }
        val id: Int = item.id()
        // The lambda is keyed on the model and item, so the swipe modifier gets a stable callback
        // across recompositions.
        val onReply: () -> Unit = remember(model, item) { replyAction(model, item) }
        val replyGesture: Modifier = Modifier.fillMaxWidth().replySwipe(id, onReply)
        val selectableRow: Modifier = replyGesture.combinedClickable(onLongClick = remember(item) { selectAction(item, selected) }, onClick = noOpClick)
        // The message the model is jumping to is highlighted with primaryContainer.
        val bgColor: Color = if (item.id() == model.messageJumpId) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
        // Grouped messages get 3dp vertical padding instead of 9dp, which packs consecutive
        // messages tightly.
        Row(selectableRow.background(bgColor).padding(16.dp, if (grouped) 3.dp else 9.dp)) {
            if (grouped) {
                // The 38dp spacer matches the avatar size passed below, so grouped text lines up
                // under the first message's text.
                Spacer(Modifier.width(38.dp))
            } else {
                Box(Modifier.clickable(onClick = remember(model, item) { avatarAction(model, item) })) {
                    Avatar(model, model.user(item.id("userId")), 38)
                }
            }
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                if (!grouped) Row(verticalAlignment = Alignment.CenterVertically) {
                    // Direct messages keep the default name colour; otherwise memberNameColor
                    // picks one, given the surface colour.
                    Text(model.name(item.id("userId")), color = if (model.isDirectMessage()) Color.Unspecified else memberNameColor(model, item.id("userId"), MaterialTheme.colorScheme.surface), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date(item.optLong("createdAt"))), Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
                }
                val replyTo: JSONObject? = item.optJSONObject("replyTo")
                if (replyTo != null) {
                    // The quoted message is reduced to plain text and cut to 70 characters after
                    // an arrow prefix.
                    Text("\u21b3 " + plain(replyTo.s("content")).take(70), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                }
                if (item.s("forumTitle").isBlank().not()) Text(item.s("forumTitle"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Line height scales with the user font size, for example 16 gives 23.2sp.
                Text(richMessage(item.s("content")), Modifier.padding(top = 3.dp), fontSize = model.messageFontSize.sp, lineHeight = (model.messageFontSize * 1.45f).sp)
                for (entry in item.rows("files")) {
                    // A files entry either wraps the file under "file" or is the file object
                    // itself.
                    val file: JSONObject = entry.optJSONObject("file") ?: entry
                    val url: String? = file.fileUrl()
                    // The extension regex must match the whole name and ignores case, so
                    // "Photo.JPG" counts as an image even if mimeType is blank.
                    if (!file.s("mimeType").startsWith("image") && !Regex(".*\\.(png|jpg|jpeg|gif|webp)", RegexOption.IGNORE_CASE).matches(file.s("name"))) {
                        // Video detection checks originalName and falls back to name; any other file,
                        // and a video without a URL, is shown as a link button instead.
                        if (url != null && (file.s("mimeType").startsWith("video/") || Regex(".*\\.(mp4|webm|mov|mkv|avi|m4v)", RegexOption.IGNORE_CASE).matches(file.s("originalName", file.s("name"))))) {
                            MessageVideo(model, url, file.s("originalName", file.s("name")))
                        } else {
                            TextButton(onClick = remember(url, context) { openFileAction(url, context) }) {
                                FileLinkLabel(file)
                            }
                        }
                    } else {
                        // Tapping the image stores its URL in imagePreview, which may be null.
                        MessageImage(model, url, remember(url) { imagePreviewAction(url, imagePreview) })
                    }
                }
                // The replies button appears only when replyCount is positive.
                if (item.optInt("replyCount") > 0) TextButton(onClick = remember(model, item) { repliesAction(model, item) }) {
                    RepliesLabel(item, model)
                }
            }
        }
    }
}
