/*
 * Decodes a video's frame at time 0 on the IO dispatcher and keeps up to 32 results, keyed by
 * account id and URL. The same video under another account is read again.
 */
package chat.inorivoice.android

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** First-frame posters of message videos, per account, read through PosterRangeSource and kept in memory. */
object VideoPosters {
    private val posters = LruCache<String, Bitmap>(32)

    fun cached(ownId: Int, url: String): Bitmap? = posters.get("$ownId|$url")

    /** The poster, or null when the video can't be read or has no frame. */
    suspend fun load(context: Context, ownId: Int, url: String, token: String): Bitmap? = cached(ownId, url) ?: withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        val source = PosterRangeSource(url, mediaHeaders(url, token))
        try {
            retriever.setDataSource(source)
            // Only a decoded frame is cached; a null or failed read is tried again on the next
            // load.
            retriever.getFrameAtTime(0)?.also { posters.put("$ownId|$url", it) }
        } catch (_: Exception) {
            null
        } finally {
            // Both are released on every path, including a thrown read.
            retriever.release()
            source.close()
        }
    }
}
