package chat.inorivoice.android

import android.content.Context
import android.net.Uri
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

// Tokened avatars: how long a cached copy is served without a new request.
private const val TOKENED_FREEBIE_MS = 5 * 60L * 1000
// Tokenless avatars: how long to trust the cache before revalidating.
private const val TOKENLESS_TTL_MS = 60 * 60L * 1000
// Don't cache and don't inflate past this much image data.
private const val AVATAR_MAX_BYTES = 32L * 1024 * 1024

/** Avatar fetcher with a persistent byte cache. Token-bearing URLs (those
 * with an accessToken query parameter) are served from disk only within the
 * freebie window and while their expires parameter lies in the future.
 * Tokenless URLs are served from disk and, once past the TTL, revalidated in
 * the background with If-None-Match.
 *
 * On 401/403/404 the disk copy is deleted and the request fails. */
class CachedImageFactory(
    private val context: Context,
    private val http: OkHttpClient = OkHttpClient(),
) : Fetcher.Factory<InoriImage> {

    private val store = AppCache.get(context)
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val network = Semaphore(3)

    // Keys with a background revalidation in flight, so each key is
    // refreshed at most once at a time.
    private val refreshing = ConcurrentHashMap.newKeySet<String>()

    // Bound the lock pool instead of keeping one lock per key.
    private val fetchLocks = Array(64) { Mutex() }

    /** Over the size cap: serve via the network fetcher, cache nothing. */
    private class LargeImage : Exception()

    override fun create(data: InoriImage, options: Options, imageLoader: ImageLoader): Fetcher? =
        object : Fetcher {
            override suspend fun fetch(): FetchResult = withContext(Dispatchers.IO) {
                val key = AppCache.key(data.account.toString(), data.url)
                // The epoch is read before any network work and passed to every store write this
                // fetch makes.
                val epoch = store.epoch()
                val cached = store.read(key)
                val url = data.url.toHttpUrl()
                val expires = url.queryParameter("expires")?.toLongOrNull()
                val tokened = url.queryParameter("accessToken") != null
                val now = System.currentTimeMillis()
                val fresh = cached != null &&
                    now - cached.checked < (if (tokened) TOKENED_FREEBIE_MS else TOKENLESS_TTL_MS)
                // A tokened cache entry is only served while its URL's
                // expires lies in the future. Tokenless entries carry no
                // expires and are revalidated by TTL instead.
                val usable = !(tokened && (expires == null || expires <= now))
                // A stale tokenless entry is still served from disk and refreshed behind it. A
                // stale or expired tokened entry falls through to the network.
                if (cached != null && usable && (!tokened || fresh)) {
                    // add returns false while a refresh for this key is running, so at most one
                    // refresh runs per key. Its failures are swallowed, so the disk copy stays in
                    // place.
                    if (!fresh && refreshing.add(key)) background.launch {
                        try { fetchOnce(data, options, cached, key, epoch) }
                            catch (_: Exception) {}
                        finally { refreshing.remove(key) }
                    }
                    return@withContext result(cached, DataSource.DISK)
                }
                try {
                    return@withContext result(
                        fetchOnce(data, options, cached, key, epoch),
                        DataSource.NETWORK,
                    )
                } catch (_: LargeImage) {
                    // Over the cap: serve it through the loader's regular
                    // fetcher, without writing a byte to the persistent store.
                    val fallback = imageLoader.components.newFetcher(
                        Uri.parse(data.url), options, imageLoader,
                    )!!
                    // Only LargeImage is rerouted here; every other failure propagates to the
                    // caller.
                    return@withContext fallback.first.fetch()!!
                }
            }
        }

    private fun result(asset: CachedAsset, source: DataSource) = SourceResult(
        source = ImageSource(Buffer().write(asset.bytes), context),
        mimeType = asset.mime,
        dataSource = source,
    )

    private suspend fun fetchOnce(
        data: InoriImage,
        options: Options,
        cached: CachedAsset?,
        key: String,
        epoch: Long,
    ): CachedAsset {
        // Clearing the sign bit keeps the index non-negative: a hashCode of -7 becomes 2147483641,
        // which maps to lock 57. Unrelated keys can share a lock and then wait on each other.
        val lock = fetchLocks[(key.hashCode() and Int.MAX_VALUE) % fetchLocks.size]
        return lock.withLock {
            // Re-read under the lock: a concurrent caller may have just
            // refreshed the key this call's caller-time `cached` was read
            // from. Coalesce only onto an entry strictly newer than that
            // snapshot that's also within the tokened freebie window. The
            // expiry guard mirrors fetch(): never coalesce onto a dead entry, so
            // a blocked caller whose pre-lock read was fresh can't adopt one
            // that timed out during the wait.
            val current = store.read(key)
            val live = data.url.toHttpUrl().queryParameter("expires")
                ?.toLongOrNull()?.let { it > System.currentTimeMillis() } != false
            // A URL with no parseable expires counts as live, since a null from let compares
            // unequal to false. The 5-minute window applies here to tokenless keys too.
            if (current != null && live && current.checked > (cached?.checked ?: 0L) &&
                System.currentTimeMillis() - current.checked < TOKENED_FREEBIE_MS
            ) {
                current
            } else {
                // At most three downloads run at once. The permit is taken while the key's lock is
                // held.
                network.withPermit {
                    fetchAsset(data, options, cached, key, epoch)
                }
            }
        }
    }

    /** Revalidate or download. Throws LargeImage over the cap. */
    private suspend fun fetchAsset(
        data: InoriImage,
        options: Options,
        cached: CachedAsset?,
        key: String,
        epoch: Long,
    ): CachedAsset {
        // A caller cancelled while waiting for the lock or a permit never starts the request.
        currentCoroutineContext().ensureActive()
        val request = Request.Builder()
            .url(data.url)
            .headers(options.headers)
            .apply { cached?.etag?.let { header("If-None-Match", it) } }
            .build()

        http.newCall(request).execute().use { response ->
            // 304 carries no body: reuse is exactly the revalidation contract.
            if (response.code == 304 && cached != null) {
                // Keeps the bytes, mime and etag, and only restarts the freshness window.
                val refreshed = cached.copy(checked = System.currentTimeMillis())
                store.write(key, refreshed, epoch)
                return refreshed
            }

            if (!response.isSuccessful) {
                // Drop the cached copy of a URL that is known dead.
                if (response.code in setOf(401, 403, 404)) store.remove(key)
                error("Image request failed (${response.code})")
            }

            val body = response.body ?: error("Empty image")
            // contentLength is -1 when the length is unknown, so this check passes and the loop
            // below enforces the cap instead.
            if (body.contentLength() > AVATAR_MAX_BYTES) throw LargeImage()
            val buffer = ByteArrayOutputStream()
            body.byteStream().use { input ->
                val chunk = ByteArray(16 * 1024)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(chunk)
                    if (read < 0) break

                    // The check runs before the write, so the buffer never grows past the cap. A
                    // body of exactly AVATAR_MAX_BYTES is still accepted.
                    if (buffer.size() + read > AVATAR_MAX_BYTES) throw LargeImage()
                    buffer.write(chunk, 0, read)
                }
            }
            val asset = CachedAsset(
                bytes = buffer.toByteArray(),
                mime = body.contentType()?.toString(),
                etag = response.header("ETag"),
                checked = System.currentTimeMillis(),
            )

            // Bytes are only written after the size cap passed.
            if (!response.cacheControl.noStore) store.write(key, asset, epoch)
            else store.remove(key)

            // Under no-store the asset is still returned for this request, even though nothing was
            // kept on disk.
            return asset
        }
    }
}
