/*
 * Keeps a size-capped disk cache in the app's cache directory: assets stored as a .bin data file
 * plus a .json metadata file holding its length and SHA-256, other files written through
 * writeAuxiliary, and space reserved for an update download. Every public method except remove
 * calls initialize, which runs its cleanup and trim once per instance. Writers pass the epoch they
 * read earlier, and clear increments it, so writes started before a clear are refused. Trimming
 * evicts the least recently touched assets first, then other files outside the asset directory,
 * and spares the updates directory while a reservation is active.
 */
package chat.inorivoice.android

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.WeakHashMap
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/** The cache limits offered in settings, in MB; 500 is the default. */
val CACHE_CAPACITIES = listOf(200, 500, 1000, 2000)

class AppCache(private val context: Context) {
    private val root = context.cacheDir
    private val images = File(root, "assets-v1")
    private val preferences = context.getSharedPreferences("cache-budget", Context.MODE_PRIVATE)
    private var initialized = false
    // Changed only by clear; write compares it with the caller's expectedEpoch.
    private var generation = 0L
    // Bytes promised to an update download, 0 when none; capacity changes and clear are refused
    // while it is nonzero.
    private var reservedUpdate = 0L

    // A stored value outside the list, such as 300, falls back to 500.
    val capacityMb: Int
        get() = preferences.getInt("capacity", 500).takeIf { it in CACHE_CAPACITIES } ?: 500

    // Decimal megabytes: 500 gives 500,000,000 bytes.
    private val limit: Long
        get() = capacityMb * 1_000_000L

    @Synchronized
    fun initialize() {
        if (initialized) return
        root.mkdirs()
        deleteTree(File(root, "images"))
        File(root, "updates/download.part").delete()
        File(root, "updates/app-update.apk").takeIf { it.exists() }?.let { update ->
            val installed = context.packageManager.getPackageArchiveInfo(update.path, 0)
            // A leftover archive is kept only if it parses and its versionCode is above this build's.
            if (installed == null || installed.versionCode <= BuildConfig.VERSION_CODE) update.delete()
        }
        images.mkdirs()
        initialized = true
        trim(0)
    }

    @Synchronized
    fun epoch(): Long {
        initialize()
        return generation
    }

    @Synchronized
    fun usage(): CacheUsage {
        initialize()
        val asset = bytes(images)
        val total = bytes(root)
        return CacheUsage(asset, (total - asset).coerceAtLeast(0), limit)
    }

    @Synchronized
    fun setCapacity(mb: Int) {
        require(mb in CACHE_CAPACITIES)
        check(reservedUpdate == 0L) { "更新下载期间不能更改缓存上限 / Wait for the update download" }
        initialize()
        val previous = capacityMb
        // The new value is committed before trimming because limit reads it back through
        // capacityMb.
        check(preferences.edit().putInt("capacity", mb).commit())
        trim(0)
        // If files that trim could not delete still exceed the new limit, the previous capacity is
        // restored and the call fails.
        if (usage().total > limit) {
            preferences.edit().putInt("capacity", previous).commit()
            error("部分缓存正在使用，请稍后重试 / Some cache files are still in use")
        }
    }

    @Synchronized
    fun read(key: String): CachedAsset? {
        initialize()
        val data = File(images, "$key.bin")
        val meta = File(images, "$key.json")
        return runCatching {
            // 33,554,432 bytes is 32 MiB, the same ceiling write enforces; return null leaves read
            // directly.
            if (!data.isFile || !meta.isFile || data.length() > 33_554_432L) return null
            val metadata = JSONObject(meta.readText())
            val bytes = data.readBytes()
            // A length or hash mismatch discards both files of the entry.
            if (bytes.size.toLong() != metadata.getLong("length") || digest(bytes) != metadata.getString("sha256")) {
                remove(key)
                return null
            }
            // Refreshing the modification time moves this asset to the back of trim's eviction
            // order.
            data.setLastModified(System.currentTimeMillis())
            CachedAsset(
                bytes,
                metadata.s("mime").ifBlank { null },
                metadata.s("etag").ifBlank { null },
                metadata.getLong("checked")
            )
        }.getOrElse { remove(key); null }
    }

    @Synchronized
    fun write(key: String, asset: CachedAsset, expectedEpoch: Long): Boolean {
        initialize()
        if (generation != expectedEpoch || asset.bytes.size.toLong() > 33_554_432L) return false
        val metadata = JSONObject()
            .put("length", asset.bytes.size)
            .put("sha256", digest(asset.bytes))
            .put("mime", asset.mime ?: "")
            .put("etag", asset.etag ?: "")
            .put("checked", asset.checked)
            .toString()
            .toByteArray()
        // For example, a 1,000,000-byte asset with 150 bytes of metadata needs 1,000,150 bytes.
        val required = asset.bytes.size.toLong() + metadata.size
        // The whole update reservation is subtracted here, even the part already downloaded.
        if (required > limit - reservedUpdate) return false
        // The old copy is removed first so its size does not count against the new one.
        remove(key)
        trim(required)
        if (effectiveBytes() + required > limit) return false
        val data = File(images, "$key.bin")
        val meta = File(images, "$key.json")
        // After a failed write, both files are removed so no half-written pair remains, and the
        // exception is rethrown.
        return try {
            data.writeBytes(asset.bytes)
            meta.writeBytes(metadata)
            true
        } catch (failure: Exception) {
            remove(key)
            throw failure
        }
    }

    @Synchronized
    fun remove(key: String) {
        File(images, "$key.bin").delete()
        File(images, "$key.json").delete()
    }

    @Synchronized
    fun clear() {
        initialize()
        check(reservedUpdate == 0L) { "更新下载期间不能清理缓存 / Wait for the update download" }
        // The epoch changes before deletion, so any write holding the old epoch is rejected
        // afterward.
        generation++
        root.listFiles()?.forEach(::deleteTree)
        images.mkdirs()
    }

    companion object {
        private val stores = WeakHashMap<Context, AppCache>()

        @Synchronized
        fun get(context: Context): AppCache =
            stores.getOrPut(context.applicationContext) { AppCache(context.applicationContext) }

        /**
         * Only scheme, host, port and encoded path enter the key, so URLs differing only in query
         * or fragment share an entry; scope keeps separate namespaces apart.
         */
        fun key(scope: String, url: String): String {
            val parsed = url.toHttpUrl()
            val normalized = scope + "|" + parsed.scheme + "://" + parsed.host + ":" + parsed.port +
                parsed.encodedPath
            return MessageDigest.getInstance("SHA-256")
                .digest(normalized.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }

        private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }

    @Synchronized
    fun beginUpdate(size: Long) {
        initialize()
        check(reservedUpdate == 0L)
        // The size must lie between 1 byte and the smaller of the limit and 209,715,200 bytes (200
        // MiB).
        require(size in 1..minOf(limit, 209_715_200L)) {
            "缓存容量不足，请在设置中提高上限 / Increase the cache limit in Settings"
        }
        deleteTree(File(root, "updates"))
        reservedUpdate = size
        trim(0)
        // If trimming cannot make room for the reservation, it is released before failing.
        if (effectiveBytes() > limit) {
            reservedUpdate = 0
            error("缓存空间不足 / Not enough cache space")
        }
    }

    @Synchronized
    fun endUpdate() {
        reservedUpdate = 0
        trim(0)
    }

    @Synchronized
    fun writeAuxiliary(file: File, data: ByteArray) {
        initialize()
        // Comparing with a trailing separator rejects the root itself and sibling paths that
        // merely share its prefix.
        require(file.canonicalPath.startsWith(root.canonicalPath + File.separator))
        // The old file is deleted first so its size is not counted against the new data.
        file.delete()
        trim(data.size.toLong())
        check(effectiveBytes() + data.size <= limit)
        file.parentFile?.mkdirs()
        file.writeBytes(data)
    }

    // Bytes on disk plus the part of the update reservation that is not downloaded yet.
    private fun effectiveBytes(): Long {
        val updates = bytes(File(root, "updates"))
        // With 50,000,000 reserved and 20,000,000 downloaded, 30,000,000 is added; bytes(root)
        // already includes the downloaded part.
        return bytes(root) + (reservedUpdate - updates).coerceAtLeast(0)
    }

    private fun trim(extra: Long) {
        // needed tracks current usage; extra is the room the caller wants left free.
        var needed = effectiveBytes()
        (images.listFiles().orEmpty().filter { it.name.endsWith(".bin") })
            .sortedBy { it.lastModified() }
            .forEach { assetData ->
                if (needed + extra <= limit) return@forEach
                val size = assetData.length() + File(images, assetData.name.removeSuffix(".bin") + ".json")
                    .length()
                remove(assetData.name.removeSuffix(".bin"))
                // The size is subtracted only if the deletion actually succeeded.
                if (!assetData.exists()) needed -= size
            }
        // Metadata files with no matching data file are deleted.
        images.listFiles()?.filter { it.name.endsWith(".json") && !File(images, it.name.removeSuffix(".json") + ".bin").exists() }
            ?.forEach { it.delete() }
        if (needed + extra <= limit) return
        // Only when evicting assets was not enough are other files removed, oldest first.
        root.walkTopDown()
            .filter {
                it.isFile &&
                    !it.canonicalPath.startsWith(images.canonicalPath + File.separator) &&
                    (
                        reservedUpdate <= 0L ||
                            !it.canonicalPath.startsWith(File(root, "updates").canonicalPath + File.separator)
                        )
            }
            .sortedBy { it.lastModified() }
            .forEach {
                if (needed + extra <= limit) return@forEach
                val size = it.length()
                if (it.delete()) needed -= size
            }
    }

    private fun deleteTree(file: File) {
        // The root itself and anything resolving outside it are never deleted.
        if (file.canonicalPath.startsWith(root.canonicalPath + File.separator)) {
            file.deleteRecursively()
        }
    }

    private fun bytes(file: File): Long {
        if (!file.exists()) return 0
        if (file.isFile) return file.length()
        return file.listFiles().orEmpty().sumOf { child ->
            if (child.canonicalPath.startsWith(root.canonicalPath + File.separator)) {
                bytes(child)
            } else {
                0L
            }
        }
    }
}
