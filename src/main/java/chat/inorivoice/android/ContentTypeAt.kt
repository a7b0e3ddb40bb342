/*
 * Turns a content type function on items into a lookup by list index.
 */
package chat.inorivoice.android

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
