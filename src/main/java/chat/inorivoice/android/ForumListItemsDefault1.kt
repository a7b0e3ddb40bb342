package chat.inorivoice.android

/**
 * Always yields null whatever the argument, since Nothing? admits no other result.
 */
internal object ForumListItemsDefault1 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
