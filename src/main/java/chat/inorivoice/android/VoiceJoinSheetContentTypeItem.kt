/*
 * Turns a per-element content-type function into an index-based one by reading items[index] first.
 */
package chat.inorivoice.android

private class VoiceJoinSheetContentTypeItem(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
