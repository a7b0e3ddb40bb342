package chat.inorivoice.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** An image attachment's thumbnail, loaded through imageRequest (the account's token and disk cache for the server's own files). */
@Composable
fun MessageImage(m: InoriModel, url: String?, onClick: () -> Unit) {
    AsyncImage(
        imageRequest(LocalContext.current, m, url), m.t("图片", "Image"),
        Modifier.padding(top = 6.dp).sizeIn(48.dp, 48.dp, 280.dp, 280.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick),
        contentScale = ContentScale.Fit,
    )
}

/** Opens a URL in another app; a null URL or no app to open it does nothing. */
fun openUrl(context: Context, url: String?) {
    if (url != null) runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
