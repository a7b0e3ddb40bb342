/*
 * Builds the scrollable body of a message's action sheet: a quick-emoji row, a short preview of
 * the message text, then one row per action. Each action either calls the model directly or hands
 * the message to the shared reacting or deleting state for the page to handle. Every action then
 * sets selected to null, which ends the sheet's work. Edit and delete rows appear only for the
 * user's own messages.
 */
package chat.inorivoice.android

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ColumnScope.MessageActionsContent(
    model: InoriModel,
    msg: JSONObject,
    context: android.content.Context,
    selected: MutableState<JSONObject?>,
    reacting: MutableState<JSONObject?>,
    deleting: MutableState<JSONObject?>
) {
    // The height cap of 620dp together with vertical scrolling keeps every row reachable when the
    // sheet would otherwise be taller than that.
    Column(
        modifier = Modifier
            .heightIn(max = 620.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // 快捷表情栏
        val quickEmojis = listOf("👍", "❤️", "😂", "🎉", "👀")
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Each index gets the value returned by QuickReactionItemContent, invoked with this
            // item scope and the index; it receives the whole emoji list, not just one glyph.
            items(quickEmojis.size) { index ->
                QuickReactionItemContent(quickEmojis, model, msg, selected)(this, index)
            }
        }
        // The preview is cut twice: first to 120 characters of plain(content), then to three lines
        // with an ellipsis, so a 300-character message shows at most 120 characters.
        Text(
            plain(msg.s("content")).take(120),
            modifier = Modifier.padding(20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
        // The reply is kept on the model while the sheet closes, so the target survives after
        // selected is cleared.
        ActionRow(InoriIcons.reply, model.t("回复", "Reply")) {
            model.reply = msg; selected.value = null
        }
        ActionRow(InoriIcons.contentCopy, model.t("复制", "Copy")) {
            // The copied text is the full plain(content), without the 120-character cut used in
            // the preview.
            val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Inori", plain(msg.s("content"))))
            selected.value = null
        }
        ActionRow(InoriIcons.forum, model.t("打开讨论串", "Open thread")) {
            model.openThread(msg); selected.value = null
        }
        // Unlike the row below, this sends the fixed 👍 toggle straight away without opening the
        // emoji sheet.
        ActionRow(InoriIcons.emojiEmotions, model.t("表情回应 👍", "React 👍")) {
            model.action("messages.toggleReaction", obj("messageId" to msg.id(), "emoji" to "👍")); selected.value = null
        }
        // Any glyph of the emoji sheet, which the page opens for the message in reacting.
        ActionRow(InoriIcons.emojiEmotions, model.t("更多表情", "More reactions")) {
            reacting.value = msg; selected.value = null
        }
        ActionRow(InoriIcons.translate, model.t("翻译成中文", "Translate to Chinese")) {
            // The translation shows under the message when it arrives; the sheet closes right away.
            model.translate(msg, "zh-Hans"); selected.value = null
        }
        ActionRow(InoriIcons.translate, model.t("翻译成英文", "Translate to English")) {
            model.translate(msg, "en"); selected.value = null
        }
        ActionRow(InoriIcons.pushPin, model.t("置顶 / 取消置顶", "Toggle pin")) {
            model.action("messages.togglePin", obj("messageId" to msg.id())); selected.value = null
        }
        // The edit row stores the message in model.editing and loads its plain text into
        // model.composer.
        if (msg.id("userId") == model.ownId) {
            ActionRow(InoriIcons.edit, model.t("编辑", "Edit")) {
                model.editing = msg; model.composer = plain(msg.s("content")); selected.value = null
            }
            ActionRow(InoriIcons.delete, model.t("删除消息", "Delete message")) {
                // Only records the message in deleting; the page asks, then sends the delete.
                deleting.value = msg; selected.value = null
            }
        }
        // Leaves 24dp of space below the last row.
        Spacer(Modifier.height(24.dp))
    }
}
