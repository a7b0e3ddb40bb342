/*
 * Draws the open conversation as a lazy list with the composer under it. The list's head item
 * holds the load-earlier button, the channel welcome or the thread controls, and each later item
 * is a message row or, in a forum channel with no thread open, a post card. Local state holders
 * record which message the action sheet, the emoji sheet or the delete dialog is open for, and
 * which image or video a viewer shows. A null value means that overlay is closed. The composer
 * reads and writes the model's composer fields and sends through m.send, or through
 * sendAttachments when files wait.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import org.json.JSONObject

/**
 * The open channel, direct conversation or thread: the earlier-messages button or the welcome at the head, the
 * messages with the newest at the bottom, and the composer. A long press opens a message's action sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatPage(m: InoriModel) {
    val context = LocalContext.current
    // Each of these holds the message its sheet or dialog is open for, and null closes it.
    // MessageActionsContent receives all three.
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val reacting = remember { mutableStateOf<JSONObject?>(null) }
    val deleting = remember { mutableStateOf<JSONObject?>(null) }
    // These hold the strings that ImagePreview and VideoViewer show. Setting one to null hides its
    // viewer, and both are passed down so rows and attachments can open them.
    val imagePreview = remember { mutableStateOf<String?>(null) }
    val videoPreview = remember { mutableStateOf<String?>(null) }
    val list = rememberLazyListState()
    val items = m.messages
    // The row renderer is built on each recomposition over the current message list and is then
    // called once per lazy item index.
    val row = ChatItemContent(items, m, selected, context, imagePreview)
    // A forum channel lists its posts; a post opens as a thread.
    val post = if (m.isForum() && m.thread == null) ForumPostItemContent(items, m) else null
    // The head item comes first, so the newest message is at index items.size, and a marked one at its index + 1.
    LaunchedEffect(items.lastOrNull()?.id()) { if (items.isNotEmpty()) list.scrollToItem(items.size) }
    // The bottom scroll is keyed by the last message's id, not by the list's size. Prepending an
    // earlier page therefore leaves the position alone, while a new message scrolls down. jump is
    // -1 when messageJumpId is 0 or is not among the held messages, so that effect does nothing
    // until a later page brings the marked message in and its index changes.
    val jump = items.indexOfFirst { it.id() == m.messageJumpId }
    LaunchedEffect(jump) { if (jump >= 0) list.scrollToItem(jump + 1) }
    // Leaving the page keeps what the composer holds as the conversation's draft.
    DisposableEffect(m) { onDispose { m.keepDraft() } }
    // The list follows the personal settings: the message spacing, and a plain, gradient or image background.
    val spacing = when (m.density) { "compact" -> 0.dp; "comfortable" -> 10.dp; else -> 4.dp }
    // The painter is remembered on every composition, whatever the background setting. When the
    // own user row has no "background" object, the let leaves the URL null and fileUrl is not
    // called.
    val image = rememberAsyncImagePainter(imageRequest(context, m, m.user(m.ownId).optJSONObject("background")?.let { fileUrl(it) }))
    // "gradient" runs from transparent at the top to primaryContainer at the bottom, "image" crops
    // the painter to fill the list, and any other value leaves the list with no backdrop.
    val backdrop = when (m.background) {
        "gradient" -> Modifier.background(Brush.verticalGradient(listOf(Color.Transparent, MaterialTheme.colorScheme.primaryContainer)))
        "image" -> Modifier.clipToBounds().paint(image, contentScale = ContentScale.Crop)
        else -> Modifier
    }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list the height the composer leaves, so the composer stays pinned
        // under it.
        LazyColumn(Modifier.weight(1f).then(backdrop), list, verticalArrangement = Arrangement.spacedBy(spacing)) {
            item {
                // The button shows only while a cursor exists, that is, while an older page
                // remains. m.run launches the load in the model's scope, so it outlives this
                // composition, and a failure becomes the error text.
                if (m.messageCursor != null) TextButton({ m.run { m.loadMessages(true) } }, Modifier.padding(horizontal = 12.dp)) {
                    Text(m.t("加载更早的消息", "Load earlier messages"))
                } else if (m.thread == null) ChannelWelcome(m)
                // In a thread the controls always show in the head item, below the load-earlier
                // button when there is one.
                m.thread?.let { ThreadControls(m, it) }
            }
            // LazyColumn requires keys to be unique. Message ids keep row state attached to the
            // same message when earlier pages are prepended.
            items(items.size, key = { items[it].id() }) { index ->
                if (post != null) post(this, index) else row(this, index)
                // Only one translation shows at a time: under the message whose id equals
                // translatedId, indented to line up with the message text.
                if (items[index].id() == m.translatedId) Text(m.translation.value, Modifier.padding(start = 66.dp, end = 16.dp, bottom = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontStyle = FontStyle.Italic)
            }
        }
        // The composer sits outside the list, so it does not scroll with the messages.
        Composer(m, imagePreview, videoPreview)
    }
    // The viewers and sheets come after the Column, so they draw above the page. Each one's close
    // callback nulls the state that opened it.
    imagePreview.value?.let { ImagePreview(m, it) { imagePreview.value = null } }
    videoPreview.value?.let { VideoViewer(m, it) { videoPreview.value = null } }
    // The sheet opens whole, its list scrolling past 620dp.
    selected.value?.let { msg -> ModalBottomSheet({ selected.value = null }, sheetState = rememberModalBottomSheetState(true)) { MessageActionsContent(m, msg, context, selected, reacting, deleting) } }
    // Picking an emoji builds a ReactionToggleAction for that message and that pick, and calls it
    // straight away. The action also gets reacting so it can close the sheet.
    reacting.value?.let { msg ->
        EmojiSheet(m, { reacting.value = null }) { ReactionToggleAction(m, msg, it, reacting)() }
    }
    deleting.value?.let { msg ->
        AlertDialog({ deleting.value = null }, {
            // The dialog closes first. The server delete and the local removal then run in the
            // model's scope, in that order, so a failed mutate surfaces as the error text and
            // leaves the message in the list.
            TextButton({ deleting.value = null; m.run { m.rpc.mutate("messages.delete", obj("messageId" to msg.id())); m.removeMessage(msg) } }) { Text(m.t("删除", "Delete")) }
        }, dismissButton = { TextButton({ deleting.value = null }) { Text(m.t("取消", "Cancel")) } }, title = { Text(m.t("删除这条消息？", "Delete this message?")) })
    }
}

/**
 * What the composer replies to or edits, the members matching an "@" being typed, the text field and Send; where
 * the account or the channel refuses its messages, the reason instead.
 */
@Composable
private fun Composer(m: InoriModel, imagePreview: MutableState<String?>, videoPreview: MutableState<String?>) {
    // When a refusal exists, its text replaces the whole composer and the function returns before
    // any other state is created.
    m.sendRefusal()?.let { Text(it, Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant); return }
    val context = LocalContext.current
    // uploading stays true while sendAttachments runs, which makes a second Send press do nothing.
    // It is shared with the attachment items.
    val uploading = remember { mutableStateOf(false) }
    // A forum channel takes new posts, each with a title, once "New post" is pressed or a post's draft is back.
    val creatingPost = remember(m.channel) { mutableStateOf(m.postTitle.isNotEmpty() || m.composer.isNotEmpty()) }
    // This is the same condition ChatPage uses to render post cards instead of message rows.
    val posting = m.isForum() && m.thread == null
    // The return leaves a forum channel showing only the "New post" button until it is pressed.
    if (posting && !creatingPost.value) return TextButton({ creatingPost.value = true }, Modifier.padding(12.dp)) { Text(m.t("发布新帖子", "New post")) }
    if (posting) OutlinedTextField(m.postTitle, { m.postTitle = it }, Modifier.fillMaxWidth().padding(horizontal = 14.dp), singleLine = true,
        label = { Text(m.t("标题", "Title")) })
    // The match needs "@" followed by characters that are neither whitespace nor "@", up to the
    // end of the text. For "hi @an" the group is "an" and range.first is 3. For "hi @an " nothing
    // matches, because the space ends the mention.
    val typed = Regex("@([^\\s@]*)$").find(m.composer)
    var targets by remember { mutableStateOf(listOf<JSONObject>()) }
    // The effect restarts when the typed fragment or the channel changes, cancelling the previous
    // query. A failed query leaves an empty list, so no suggestions show.
    LaunchedEffect(typed?.value, m.channel) {
        targets = if (typed == null) emptyList() else runCatching {
            rows(ja(m.rpc.query("messages.getMentionTargets", obj("channelId" to m.channel, "query" to typed.groupValues[1]))))
        }.getOrDefault(emptyList())
    }
    // Picking a user rewrites the text from the "@" onward: "hi @an" with Anna becomes "hi @Anna
    // ".
    if (typed != null) targets.forEach { user -> UserRow(m, user) { m.mention(user, typed.range.first) } }
    (m.editing ?: m.reply)?.let { target ->
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // An edit takes precedence over a reply in the label. For a reply, the target's author
            // name is appended after "Replying to ".
            Text(if (m.editing != null) m.t("编辑消息", "Editing message") else m.t("回复 ", "Replying to ") + m.name(target.id("userId")),
                Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
            // Cancel drops both the edit and the reply, and when an edit is dropped its text is
            // cleared as well.
            Glyph(InoriIcons.close, m.t("取消", "Cancel")) { m.cancelComposing() }
        }
    }
    // This channel's pasted files, waiting for Send.
    val waiting = m.attachments[m.channel].orEmpty()
    if (waiting.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState())) {
        waiting.forEach { AttachmentItemContent(it, m, context, imagePreview, videoPreview, waiting, uploading) }
    }
    Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Pasted content is appended to this channel's list, which is read afresh from the map at
        // paste time.
        AttachmentComposer(m.composer, { m.composer = it }, m.t("发送消息", "Message"),
            { m.attachments[m.channel] = m.attachments[m.channel].orEmpty() + it }, Modifier.weight(1f), m.messageFontSize)
        Glyph(InoriIcons.Send, m.t("发送", "Send")) {
            // Waiting files go up first (sendAttachments), then with the text; otherwise the text goes alone.
            val pending = m.attachments[m.channel].orEmpty()
            // With no files the text is sent directly. onSent sets creatingPost back to false, so
            // a forum channel returns to the "New post" button. A blank text with no files makes
            // send return without calling onSent.
            if (pending.isEmpty()) m.send(emptyList()) { creatingPost.value = false }
            else if (!uploading.value) {
                uploading.value = true
                // The composer text, thread, reply and edit are read at the moment Send is pressed
                // and passed along as arguments.
                m.run { sendAttachments(pending, m, m.channel, m.composer, m.thread, m.reply, m.editing, context, creatingPost, uploading) }
            }
        }
    }
}
