/*
 * Turns a per-item content-type function into a lookup by position over a fixed item list.
 */
package chat.inorivoice.android

internal class ForumListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The content type may be null; an out-of-range index throws first.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
