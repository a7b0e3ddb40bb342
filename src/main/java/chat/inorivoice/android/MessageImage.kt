/*
 * Shows image attachments: a clickable thumbnail in a message, and a full-screen preview dialog
 * with close and save controls. Both load through imageRequest with the same model and url.
 * openUrl hands any other link to an outside app.
 */
package chat.inorivoice.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

/** An image attachment's thumbnail, loaded through imageRequest (the account's token and disk cache for the server's own files). */
@Composable
fun MessageImage(m: InoriModel, url: String?, onClick: () -> Unit) {
    // The thumbnail is held between 48 and 280 dp on each side and fitted inside, keeping its
    // aspect ratio; the clip comes before clickable so the press ripple follows the rounded
    // corners.
    AsyncImage(
        imageRequest(LocalContext.current, m, url), m.t("图片", "Image"),
        Modifier.padding(top = 6.dp).sizeIn(48.dp, 48.dp, 280.dp, 280.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick),
        contentScale = ContentScale.Fit,
    )
}

/** The image preview (a message's image or a pending one): the whole image on black, Close and Save to gallery. */
@Composable
fun ImagePreview(m: InoriModel, url: String, close: () -> Unit) {
    // Turning off the platform width lets the dialog cover the full screen width.
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        // safeDrawingPadding keeps the close and save controls clear of the system bars and
        // cutouts.
        Column(Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding(), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth(), Arrangement.End) {
                IconButton(close) { Icon(InoriIcons.close, m.t("关闭", "Close"), tint = Color.White) }
            }
            // weight(1f) gives the image all the height left between the close row and the save
            // button.
            AsyncImage(imageRequest(LocalContext.current, m, url), m.t("图片", "Image"), Modifier.weight(1f).fillMaxWidth(), contentScale = ContentScale.Fit)
            SaveMediaButton(m, url, false)
        }
    }
}

/** Opens a URL in another app; a null URL or no app to open it does nothing. */
fun openUrl(context: Context, url: String?) {
    // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context; runCatching swallows the
    // failure when no app handles the url.
    if (url != null) runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
