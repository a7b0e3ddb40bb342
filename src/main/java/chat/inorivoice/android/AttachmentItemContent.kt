/*
 * Shows one pending attachment as a 120dp tile: images get a tappable thumbnail that puts the URI
 * string into imagePreview, videos get a button that puts it into videoPreview, and any other type
 * gets a disabled "File" button. A close button removes this URI from the current channel's
 * attachment list and is disabled while uploading is true. The caller owns the preview and upload
 * states; this composable only writes the two previews and reads the upload flag.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
internal fun AttachmentItemContent(
  uri: android.net.Uri,
  model: InoriModel,
  context: android.content.Context,
  imagePreview: MutableState<String?>,
  videoPreview: MutableState<String?>,
  pending: List<android.net.Uri>,
  uploading: MutableState<Boolean>,
) {
  Column(Modifier.width(120.dp).padding(8.dp)) {
    // MIME type of the attachment, empty when it cannot be resolved
    val type = remember(uri) {
      // runCatching turns any exception from the resolver into null, so a failed lookup becomes ""
      // and falls through to the disabled file button. remember(uri) keeps the lookup from running
      // again on every recomposition.
      runCatching { context.contentResolver.getType(uri) }.getOrNull() ?: ""
    }
    if (type.startsWith("image/")) {
      AsyncImage(
        model = uri,
        contentDescription = model.t("\u9884\u89c8\u56fe\u7247", "Preview image"),
        modifier = Modifier.fillMaxWidth().height(72.dp).clickable { imagePreview.value = uri.toString() },
        contentScale = ContentScale.Fit,
      )
    } else {
      // Reached for every type that is not an image, including "". The button is enabled only for
      // video/ types, so for an application/pdf URI it shows a disabled label and clicking does
      // nothing.
      TextButton(
        onClick = { if (type.startsWith("video/")) videoPreview.value = uri.toString() },
        modifier = Modifier.fillMaxWidth().height(72.dp),
        enabled = type.startsWith("video/"),
      ) {
        Text(
          if (type.startsWith("video/")) model.t("\u64ad\u653e\u89c6\u9891", "Play video") else model.t("\u6587\u4ef6", "File"),
          fontSize = 11.sp,
        )
      }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        model.t("\u5f85\u53d1\u9001\u9644\u4ef6", "Attachment"),
        Modifier.weight(1f),
        fontSize = 11.sp,
        maxLines = 1,
      )
      // The new list is built from the pending snapshot that was passed in, not from
      // model.attachments, so pending must be the current channel's list. For example, with
      // pending [a, b, c] and uri b, the channel's list becomes [a, c].
      IconButton(
        onClick = { model.attachments[model.channel] = pending - uri },
        modifier = Modifier.size(36.dp),
        enabled = !uploading.value,
      ) {
        Icon(Icons.Default.Close, contentDescription = model.t("\u79fb\u9664", "Remove"))
      }
    }
  }
}
