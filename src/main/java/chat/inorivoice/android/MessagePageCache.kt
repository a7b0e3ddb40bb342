/*
 * Caches message pages by string key, evicting the least recently used ones while there are more
 * than maxPages or their summed JSON text length exceeds maxCharacters.
 */
package chat.inorivoice.android

import org.json.JSONObject

/** Bounded, access-ordered cache of message pages. */
internal class MessagePageCache(
    private val maxPages: Int = 8,
    private val maxCharacters: Int = 2_000_000
) {
    data class Page(val messages: List<JSONObject>, val cursor: JSONObject?)
    /**
     * Access order makes get refresh an entry, so the first key is the eviction candidate; the
     * stored size lets put total the cache.
     */
    private val pages = LinkedHashMap<String, Pair<Page, Int>>(16, .75f, true)

    fun get(key: String): Page? = pages[key]?.first

    fun put(key: String, messages: List<JSONObject>, cursor: JSONObject?) {
        val size = messages.sumOf { it.toString().length } + (cursor?.toString()?.length ?: 0)
        pages.remove(key)
        // The old entry is removed first, so a page over 300 messages or too large leaves no stale
        // copy behind.
        if (messages.size > 300 || size > maxCharacters) return
        pages[key] = Page(messages.toList(), cursor) to size
        while (pages.size > maxPages || pages.values.sumOf { it.second } > maxCharacters) {
            pages.remove(pages.keys.first())
        }
    }

    fun remove(key: String) {
        pages.remove(key)
    }

    fun invalidateChannel(channel: Int) {
        // Matching on the number plus a colon means channel 1 does not clear keys starting with
        // 12:.
        pages.keys.removeAll { it.startsWith("$channel:") }
    }

    fun clear() = pages.clear()
    val count: Int
        get() = pages.size
}
