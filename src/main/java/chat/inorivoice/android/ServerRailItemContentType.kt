/*
 * Maps a list index to its item's content type; indexes outside items throw.
 */
package chat.inorivoice.android

internal class ServerRailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
