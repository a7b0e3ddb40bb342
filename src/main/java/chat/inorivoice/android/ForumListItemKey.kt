/*
 * Turns a per-item key function into a lookup by position over a fixed item list.
 */
package chat.inorivoice.android

internal class ForumListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Looks up the item by position; an out-of-range index throws before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
