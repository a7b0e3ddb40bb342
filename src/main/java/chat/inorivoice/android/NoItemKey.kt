/*
 * A function object that ignores its argument and always returns null.
 */
package chat.inorivoice.android

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
