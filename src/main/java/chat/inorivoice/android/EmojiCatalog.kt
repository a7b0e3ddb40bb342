/*
 * Parses the bundled emoji JSON asset once, off the main thread, and keeps the list in memory.
 * Concurrent first calls may each parse the file; the last result written wins.
 */
package chat.inorivoice.android

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal object EmojiCatalog {
    @Volatile private var cached: List<MobileEmoji>? = null

    suspend fun load(context: Context): List<MobileEmoji> = cached ?: withContext(Dispatchers.IO) {
        val array = JSONArray(context.assets.open("emoji-catalog.json").bufferedReader().use { it.readText() })
        List(array.length()) { index ->
            val value = array.getJSONObject(index)
            MobileEmoji(
                glyph = value.getString("glyph"),
                name = value.getString("name"),
                group = value.getString("group"),
                keywords = value.optString("keywords")
            )
        }.also { cached = it }
    }
}
