/*
 * Ignores the index argument and always returns null.
 */
package chat.inorivoice.android

private val VoiceJoinSheetNullKey: (Int) -> Nothing? = { null }
