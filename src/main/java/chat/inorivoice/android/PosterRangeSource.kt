/*
 * Serves a media player's random reads of a remote video through HTTP Range requests. readAt maps
 * each position to a 256 KiB block, and block either returns that block from a small
 * least-recently-used cache or requests it, learning the total length from Content-Range. If the
 * server sends a full body instead, that body is kept whole, up to 8 MiB, and later reads copy
 * from it directly. Every entry point is synchronized on the instance, so the cache, the length
 * and the request budget change under one lock.
 */
package chat.inorivoice.android

import android.media.MediaDataSource
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A bounded random-access video source that fetches fixed-size Range blocks
 * over HTTP, falling back to a size-limited full download when the server
 * does not answer with partial content.
 */
internal class PosterRangeSource(
    private val url: String,
    private val headers: Map<String, String>,
    private val client: OkHttpClient = posterHttp
) : MediaDataSource() {
    /**
     * Access-ordered, so a lookup marks a block as recent and adding a 17th block evicts the least
     * recently used one; at most 4 MiB of blocks are held.
     */
    private val blocks = object : LinkedHashMap<Long, ByteArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ByteArray>?) = size > 16
    }
    /**
     * Total size in bytes, -1 until a response reports it.
     */
    private var length = -1L
    /**
     * Set only when the server ignored Range; once set, readAt serves every read from it.
     */
    private var whole: ByteArray? = null
    private var closed = false
    private var requests = 0
    private val started = System.nanoTime()

    @Synchronized
    @Throws(IOException::class)
    private fun block(blockOffset: Long): ByteArray {
        check(!closed)
        blocks[blockOffset]?.let { return it }
        // At most 48 network requests and 15 seconds since construction per source; cache hits
        // don't count.
        if (++requests > 48 || System.nanoTime() - started > TimeUnit.SECONDS.toNanos(15))
            throw IOException("Video poster read budget exceeded")
        val builder = Request.Builder()
            .url(url)
            .header("Range", "bytes=$blockOffset-${blockOffset + BLOCK - 1}")
        // Caller headers are added after Range, so a Range entry among them replaces it.
        headers.forEach { (k, v) -> builder.header(k, v) }
        client.newCall(builder.build()).execute().use { response ->
            if (response.code == 416) return ByteArray(0)
            if (!response.isSuccessful) throw IOException("Cannot read video")
            val body = response.body ?: throw IOException("Empty video response")
            return if (response.code == 206) {
                val range = Regex("""bytes (\d+)-(\d+)/(\d+)""")
                    .matchEntire(response.header("Content-Range").orEmpty())
                    ?: throw IOException("Invalid video range")
                // readAt's index math assumes the block starts exactly at blockOffset.
                if (range.groupValues[1].toLong() != blockOffset) throw IOException("Unexpected video offset")
                length = range.groupValues[3].toLong()
                body.byteStream().readBytesBounded(BLOCK).also { blocks[blockOffset] = it }
            } else {
                // An unknown length reports -1 and passes here; the bounded read below still caps
                // the body at 8 MiB.
                if (body.contentLength() > 8 * 1024 * 1024L) throw IOException("Video server requires range support")
                whole = body.byteStream().readBytesBounded(8 * 1024 * 1024)
                length = whole!!.size.toLong()
                // Returns only the requested slice: offset 262144 of a 300000-byte body gives its
                // last 37856 bytes.
                whole!!.copyOfRange(blockOffset.coerceAtMost(length).toInt(), (blockOffset + BLOCK).coerceAtMost(length).toInt())
            }
        }
    }

    @Synchronized
    @Throws(IOException::class)
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (closed || position < 0) throw IOException("Closed video source")
        if (size == 0) return 0
        if (length >= 0 && position >= length) return -1
        whole?.let { data ->
            val index = position.toInt()
            val remaining = (data.size - index).coerceAtMost(size)
            if (remaining <= 0) return -1
            data.copyInto(buffer, offset, index, index + remaining)
            return remaining
        }
        // Rounds down to a block start: position 300000 gives block 262144 and index 37856.
        val blockOffset = position / BLOCK * BLOCK
        val data = block(blockOffset)
        val index = (position - blockOffset).toInt()
        val remaining = (data.size - index).coerceAtMost(size)
        if (remaining <= 0) return -1
        data.copyInto(buffer, offset, index, index + remaining)
        return remaining
    }

    @Synchronized
    @Throws(IOException::class)
    override fun getSize(): Long {
        // Fetching block 0 sets length, either from Content-Range or from the full body's size.
        if (length < 0) block(0)
        return length
    }

    @Synchronized
    override fun close() {
        closed = true
        blocks.clear()
        whole = null
    }

    companion object {
        private const val BLOCK = 256 * 1024
    }
}

/** The client poster reads share; a read stops with its source's 15-second budget. */
internal val posterHttp: OkHttpClient = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

/** Reads the whole stream, refusing one longer than limit bytes. */
internal fun java.io.InputStream.readBytesBounded(limit: Int): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    val chunk = ByteArray(16 * 1024)
    while (true) {
        val read = read(chunk)
        if (read < 0) return out.toByteArray()
        // Checked before writing, so a stream of exactly limit bytes is accepted.
        if (out.size() + read > limit) throw IOException("Video response too large")
        out.write(chunk, 0, read)
    }
}
