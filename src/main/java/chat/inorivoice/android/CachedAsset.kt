/*
 * Cached bytes with optional MIME type and ETag, plus a checked value.
 */
package chat.inorivoice.android

data class CachedAsset(
  val bytes: ByteArray,
  val mime: String?,
  val etag: String?,
  val checked: Long,
)
