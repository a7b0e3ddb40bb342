/*
 * Byte counts for cached images and other data, with a limit.
 */
package chat.inorivoice.android

data class CacheUsage(val images: Long, val other: Long, val limit: Long) {
  val total get() = images + other
}
