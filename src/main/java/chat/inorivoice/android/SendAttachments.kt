/*
 * Uploads each pending URI in turn, then sends the resulting ids only if the channel and the whole
 * draft still equal the values captured beforehand. Otherwise it sets an error and leaves the
 * attachments queued.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun sendAttachments(
  pending: List<android.net.Uri>,
  model: InoriModel,
  target: Int,
  originalText: String,
  originalThread: JSONObject?,
  originalReply: JSONObject?,
  originalEdit: JSONObject?,
  context: android.content.Context,
  creatingPost: MutableState<Boolean>,
  uploading: MutableState<Boolean>,
) {
  try {
    // Uploads run one after another. If any of them throws, nothing is sent and the finally block
    // still clears uploading.
    val ids = pending.map { uri -> uploadDocument(context, model.rpc, uri) }
    // Only send when the conversation and draft are still the ones the upload started from
    if (model.channel == target && model.composer == originalText &&
      model.thread == originalThread &&
      model.reply == originalReply &&
      model.editing == originalEdit
    ) {
      model.send(ids) {
        // Keyed by target, not the current channel. Subtracting a set removes every copy of the
        // uploaded URIs but keeps any attachments added during the upload.
        model.attachments[target] = (model.attachments[target] ?: emptyList()) - pending.toSet()
        creatingPost.value = false
      }
    } else {
      model.error = model.t(
        "\u5bf9\u8bdd\u6216\u8349\u7a3f\u5df2\u6539\u53d8\uff0c\u9644\u4ef6\u5df2\u4fdd\u7559\uff0c\u8bf7\u786e\u8ba4\u540e\u91cd\u65b0\u53d1\u9001",
        "Conversation or draft changed. Attachments kept; review and send again.",
      )
    }
  } finally {
    // Runs on every exit path, so the remove buttons are enabled again.
    uploading.value = false
  }
}
