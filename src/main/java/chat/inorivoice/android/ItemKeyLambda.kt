/*
 * Turns an index into the key the stored function gives that item.
 */
package chat.inorivoice.android

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
