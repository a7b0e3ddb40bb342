package chat.inorivoice.android

/**
 * Gives null for every item; the Nothing? return type allows no other result.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
