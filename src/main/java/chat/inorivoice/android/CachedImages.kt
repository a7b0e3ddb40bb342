/*
 * Builds Coil image requests. URLs under the API origin's /public/ path carry the bearer token and
 * a per-user memory cache key. Other URLs load directly, and a null URL yields an empty request.
 */
package chat.inorivoice.android

import android.content.Context
import coil.request.CachePolicy
import coil.request.ImageRequest
import okhttp3.HttpUrl.Companion.toHttpUrl

fun imageRequest(context: Context, model: InoriModel, url: String?): ImageRequest {
  val builder = ImageRequest.Builder(context)
  if (url == null) return builder.build()
  val parsed = runCatching { url.toHttpUrl() }.getOrNull()
  // Host, port and scheme must all match apiOrigin; an unparseable URL counts as unprotected.
  val protected = parsed != null &&
    parsed.host == apiOrigin.toHttpUrl().host &&
    parsed.port == apiOrigin.toHttpUrl().port &&
    parsed.scheme == apiOrigin.toHttpUrl().scheme &&
    parsed.encodedPath.startsWith("/public/")
  if (protected) {
    val expiration = parsed.queryParameter("expires")?.toLongOrNull()
    builder
      .data(InoriImage(url, model.ownId))
      .memoryCacheKey(AppCache.key(model.ownId.toString(), url) +
        (expiration?.let { "|$it" } ?: ""))
      .addHeader("Authorization", "Bearer ${model.rpc.token}")
    // expires is compared as epoch milliseconds; once it has passed, the memory cache is bypassed.
    if (expiration != null && expiration <= System.currentTimeMillis())
      builder.memoryCachePolicy(CachePolicy.DISABLED)
  } else {
    builder.data(url)
  }
  return builder.build()
}
