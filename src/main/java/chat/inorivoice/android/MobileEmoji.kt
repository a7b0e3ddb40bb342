/*
 * Holds an emoji glyph with its name, group and keywords text.
 */
package chat.inorivoice.android

data class MobileEmoji(
    val glyph: String,
    val name: String,
    val group: String,
    val keywords: String
)
