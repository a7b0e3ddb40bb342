/*
 * Turns a key function on items into a lookup by list index.
 */
package chat.inorivoice.android

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
