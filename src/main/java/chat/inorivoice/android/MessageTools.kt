/*
 * Message helpers. uploadDocument reads a content Uri into memory and sends its name and bytes to
 * rpc.upload. messageHtml turns text and mention ranges into an escaped HTML paragraph. mergeState
 * overlays a patch onto a copy of a JSON state.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.text.Html
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun uploadDocument(context: Context, rpc: Rpc, uri: Uri): String = withContext(Dispatchers.IO) {
    val name = context.contentResolver.query(uri, null, null, null, null)?.use {
        // The name falls back to "attachment" when the query returns null or no row.
        if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else "attachment"
    } ?: "attachment"
    val out = ByteArrayOutputStream()
    context.contentResolver.openInputStream(uri)?.use { stream ->
        val buffer = ByteArray(8192)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // 25 shl 20 is 26,214,400 bytes; the check runs before writing, so the buffer never
            // exceeds the limit.
            if (out.size() + read > 25 shl 20) throw IllegalArgumentException("附件超过 25 MB / Attachment exceeds 25 MB")
            out.write(buffer, 0, read)
        }
    } ?: throw IllegalStateException("无法读取文件 / Cannot read file")
    rpc.upload(name, out.toByteArray())
}

fun messageHtml(text: String, mentions: List<Mention>): String {
    var end = text.length
    var html = ""
    // Mentions are placed from last to first, each bounded by the start of the one placed after
    // it. For "hi @Ann!" with "@Ann" at 3, the span is placed and "!" is escaped, then end becomes
    // 3. Overlapping or mismatched mentions are skipped and stay plain text.
    mentions.sortedByDescending { it.start }.forEach { mention ->
        val mentionEnd = mention.start + mention.label.length
        if (mention.start < 0 || mentionEnd > end || text.substring(mention.start, mentionEnd) != mention.label) return@forEach
        html = """<span data-type="mention" data-user-id="${mention.id}" class="mention">${Html.escapeHtml(mention.label)}</span>""" +
            Html.escapeHtml(text.substring(mentionEnd, end)) + html
        end = mention.start
    }
    html = Html.escapeHtml(text.substring(0, end)) + html
    return "<p>${html.replace("\n", "<br>")}</p>"
}

/** Message HTML as styled text (bold, italics, links, line breaks), without the paragraph's trailing space. */
fun richMessage(html: String): AnnotatedString = AnnotatedString.fromHtml(html).let { it.subSequence(0, it.text.trimEnd().length) }

/**
 * This is a shallow merge: patch keys replace previous values whole, and a null argument counts as
 * empty.
 */
fun mergeState(previous: JSONObject?, patch: JSONObject?): JSONObject = JSONObject(previous?.toString() ?: "{}").also { result ->
    patch?.keys()?.forEach { key -> result.put(key, patch.get(key)) }
}
