package chat.inorivoice.android

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a list index to its item's content type, so `index` must be within `items`.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
