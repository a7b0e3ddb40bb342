/*
 * Ignores whatever item it receives and returns null for every call.
 */
package chat.inorivoice.android

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
