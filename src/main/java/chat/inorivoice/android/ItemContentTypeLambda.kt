/*
 * Turns an index into the content type the stored function gives for the item at that index.
 */
package chat.inorivoice.android

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
