/*
 * Fetches or reads a media item and writes it into the device's shared gallery, plus a Compose
 * button that drives that save. The button runs saveMediaToGallery in its own coroutine scope and
 * reports failures through the model's error setter. Before Q, it first requests the storage write
 * permission. The save function downloads https or API-origin URLs and otherwise reads a content
 * URI, and checks the MIME type against the video flag. It then writes through MediaStore on Q and
 * later, or into a public directory before Q, and removes any partial output on failure.
 */
package chat.inorivoice.android

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// ================= Gallery export =================

private val galleryHttp: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .callTimeout(5, TimeUnit.MINUTES)
    .build()

/**
 * Runs entirely on the IO dispatcher and returns the Uri of the new item; it throws on an
 * unsupported source, a non-success status, the wrong media kind or a failed write.
 */
suspend fun saveMediaToGallery(context: Context, url: String, token: String?, video: Boolean): Uri = withContext(Dispatchers.IO) {
    val source = Uri.parse(url)
    val response: Response? = if (source.scheme == "https" || url.startsWith("$apiOrigin/")) {
        // The bearer token is attached only for URLs under the API origin and only when it is
        // non-blank.
        val request = Request.Builder().url(url)
            .apply { if (url.startsWith("$apiOrigin/") && !token.isNullOrBlank()) header("Authorization", "Bearer $token") }
            .build()
        // A failed response is closed here because the finally block below only covers work after
        // the try is entered.
        galleryHttp.newCall(request).execute().also { if (!it.isSuccessful) { it.close(); throw IllegalStateException("Download failed") } }
    } else null
    // Any URL that was not fetched and is not a content URI, such as a file URI or a plain http
    // URL outside the API origin, is rejected before any output exists.
    if (response == null && source.scheme != "content") throw IllegalArgumentException("Unsupported media source")
    var saved: Uri? = null; var partialFile: File? = null
    // saved and partialFile are set only once output has been created, so the catch deletes what
    // this call made, and finally always closes the HTTP response.
    try {
        val body = response?.body
        // For a download, parameters after ';' are dropped, so "image/jpeg; charset=x" becomes
        // "image/jpeg"; an unknown resolver type becomes empty and fails the check below.
        val mime = body?.contentType()?.toString()?.substringBefore(';') ?: context.contentResolver.getType(source).orEmpty()
        if (!mime.startsWith(if (video) "video/" else "image/")) throw IllegalArgumentException("Unsupported media type")
        // Falls back to mp4 or jpg when the platform knows no extension for the type.
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: if (video) "mp4" else "jpg"
        // Millisecond time plus the first eight UUID characters keeps names apart when saves run
        // close together.
        val name = "Inori_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.$ext"
        context.contentResolver.let { resolver ->
            (if (response != null && body != null) body.byteStream() else resolver.openInputStream(source) ?: throw IllegalStateException("Cannot read media")).use { input ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    saved = resolver.insert(collection, ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.MIME_TYPE, mime)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, (if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/Inori")
                        // The pending flag keeps the item hidden from other apps while bytes are
                        // written; it is cleared only after the copy finishes.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }) ?: throw IllegalStateException("Cannot create gallery item")
                    resolver.openOutputStream(saved!!)?.use { output -> input.copyTo(output) } ?: throw IllegalStateException("Cannot save media")
                    // A cancelled save throws here and reaches the catch, so the pending row is
                    // deleted instead of published.
                    ensureActive()
                    resolver.update(saved!!, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                    return@withContext saved!!
                }
                val directory = File(Environment.getExternalStoragePublicDirectory(if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES), "Inori")
                if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("Check failed.")
                partialFile = File(directory, name); FileOutputStream(partialFile!!).use { output -> input.copyTo(output) }
                ensureActive()
                // Asks the media scanner to index the file so gallery apps list it; the scan is
                // not awaited.
                MediaScannerConnection.scanFile(context, arrayOf(partialFile!!.absolutePath), arrayOf(mime), null)
                return@withContext Uri.fromFile(partialFile)
            }
        }
    } catch (error: Exception) { saved?.let { context.contentResolver.delete(it, null, null) }; partialFile?.delete(); throw error } finally { response?.close() }
}

@Composable
fun SaveMediaButton(m: InoriModel, url: String, video: Boolean, modifier: Modifier = Modifier) {
    // busy and saved are keyed on url, so both reset when the button is shown for a different URL.
    val context = LocalContext.current; val scope = rememberCoroutineScope(); var busy by remember(url) { mutableStateOf(false) }; var saved by remember(url) { mutableStateOf(false) }
    fun start() {
        // Guards against a second tap before recomposition disables the button.
        if (busy) return
        busy = true
        scope.launch {
            // The token is read at tap time. Cancellation is rethrown so that leaving the
            // composition stops the save silently, while any other failure shows one localized
            // message.
            try { saveMediaToGallery(context, url, m.rpc.token, video); saved = true }
            catch (e: CancellationException) { throw e }
            catch (_: Exception) { m.setError(m.t("保存失败，请重试并检查相册权限和存储空间。", "Could not save. Check photo permissions and storage, then retry.")) }
            finally { busy = false }
        }
    }
    // A granted permission continues into the same start path; a denial only shows an error.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) start() else m.setError(m.t("需要存储权限才能保存到相册。", "Storage permission is required to save to the gallery.")) }
    // Only releases before Q check the storage write permission, because only that path writes
    // into a public directory directly.
    TextButton(onClick = {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) else start()
    }, modifier = modifier, enabled = !busy) { Icon(InoriIcons.download, null); Text(m.t(if (busy) "正在保存…" else if (saved) "已保存到相册" else "保存到相册", if (busy) "Saving…" else if (saved) "Saved to gallery" else "Save to gallery")) }
}
