/*
 * A function that ignores its argument and always returns null.
 */
package chat.inorivoice.android

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
