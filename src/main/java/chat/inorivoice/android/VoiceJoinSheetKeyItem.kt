/*
 * Turns a per-element key function into one keyed by index through items.
 */
package chat.inorivoice.android

private class VoiceJoinSheetKeyItem(
    private val key: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
