/*
 * A content-type function that gives every list item one shared type.
 */
package chat.inorivoice.android

/**
 * Always yields null whatever the argument, since Nothing? admits no other result.
 */
internal object ForumListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
