/*
 * Content type function that returns null for every item, whatever it is given.
 */
package chat.inorivoice.android

class NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
