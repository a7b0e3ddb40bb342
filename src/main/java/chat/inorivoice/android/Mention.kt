/*
 * Holds a mention's start offset, shown label and target id.
 */
package chat.inorivoice.android

data class Mention(val start: Int, val label: String, val id: Int)
