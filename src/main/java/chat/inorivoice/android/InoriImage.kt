/*
 * Image request that pairs a URL with an account number.
 */
package chat.inorivoice.android

data class InoriImage(val url: String, val account: Int)
