/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package chat.inorivoice.android

internal class ServerRailNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
