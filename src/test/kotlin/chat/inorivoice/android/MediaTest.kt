package chat.inorivoice.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.decode.DataSource
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageResult
import coil.request.SuccessResult
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Shares the files a test makes as content:// URIs, as another app would. */
class TestFiles : ContentProvider() {
    companion object {
        const val AUTHORITY = "chat.inorivoice.test.files"
        private val files = mutableMapOf<String, Pair<String, ByteArray>>()
        fun add(name: String, mime: String, bytes: ByteArray): Uri = Uri.parse("content://$AUTHORITY/$name").also { files[name] = mime to bytes }
    }
    override fun onCreate() = true
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, files.getValue(uri.lastPathSegment!!).second.size)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("shared", null).apply { deleteOnExit(); writeBytes(files.getValue(uri.lastPathSegment!!).second) }, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

// Attachments, images and video, run from MainActivity against the stub server with files made here.
class MediaTest : AppTest() {
    private val context get() = ApplicationProvider.getApplicationContext<InoriApp>()

    @Before fun shareFiles() {
        Robolectric.setupContentProvider(TestFiles::class.java, TestFiles.AUTHORITY)
        // Each test has a new InoriApp; the loader a previous one made would keep its cache.
        Coil.reset()
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** Each file GET the stub answers, in order. */
    private fun fileRequests(): List<RecordedRequest> {
        val seen = CopyOnWriteArrayList<RecordedRequest>()
        val serve = server.routes.getValue("GET /public/")
        server.routes["GET /public/"] = { seen += it; serve(it) }
        return seen
    }

    /** Loads a URL as the app's thumbnails do, past the memory cache; the loader starts on the main looper. */
    private fun load(url: String): DataSource {
        var result: ImageResult? = null
        context.imageLoader.enqueue(imageRequest(context, model(), url).newBuilder().memoryCachePolicy(CachePolicy.DISABLED)
            .listener(onSuccess = { _, it -> result = it }, onError = { _, it -> result = it }).build())
        waitUntil("image") { shadowOf(Looper.getMainLooper()).idle(); result != null }
        return when (val done = result!!) {
            is SuccessResult -> done.dataSource
            is ErrorResult -> throw done.throwable
        }
    }

    private fun age(url: String, millis: Long) {
        val store = AppCache.get(context)
        val key = AppCache.key(model().ownId.toString(), url)
        store.write(key, store.read(key)!!.let { it.copy(checked = it.checked - millis) }, store.epoch())
    }

    @Test fun theTokenGoesOnlyToTheServersOrigin() {
        start()
        val token = model().rpc.token
        val own = "$apiOrigin/public/files/f1/a.png"
        assertEquals(mapOf("Authorization" to "Bearer $token"), mediaHeaders(own, token))
        assertEquals("Bearer $token", imageRequest(context, model(), own).headers["Authorization"])
        for (foreign in listOf("http://elsewhere.example/public/files/f1/a.png", "http://127.0.0.1:1/public/files/f1/a.png")) {
            assertEquals(emptyMap<String, String>(), mediaHeaders(foreign, token))
            assertNull(imageRequest(context, model(), foreign).headers["Authorization"])
        }
    }

    @Test fun aServerImageIsKeptOnDiskAndRevalidatedWithItsEtagOnceStale() {
        start()
        val requests = fileRequests()
        val file = server.files.add(1, "cat.png", png())
        val url = apiOrigin + file.url
        assertEquals(DataSource.NETWORK, load(url))
        assertEquals("Bearer ${model().rpc.token}", requests.single().getHeader("Authorization"))
        assertEquals(DataSource.DISK, load(url))
        assertEquals(1, requests.size)
        // Past the hour the copy is still shown, and asked after behind it.
        age(url, 2 * 3600_000L)
        assertEquals(DataSource.DISK, load(url))
        waitUntil("revalidation") { requests.size == 2 }
        assertEquals(file.etag, requests[1].getHeader("If-None-Match"))
        waitUntil("refreshed copy") { AppCache.get(context).read(AppCache.key(model().ownId.toString(), url))!!.checked > System.currentTimeMillis() - 60_000 }
    }

    @Test fun aTokenedImageIsKeptFiveMinutesAndNeverPastItsExpiry() {
        start()
        val requests = fileRequests()
        val tokened = apiOrigin + server.files.add(1, "cat.png", png()).url + "?accessToken=t&expires="
        val live = tokened + (System.currentTimeMillis() + 3600_000)
        assertEquals(DataSource.NETWORK, load(live))
        assertEquals(DataSource.DISK, load(live))
        age(live, 6 * 60_000L)
        assertEquals(DataSource.NETWORK, load(live))
        val dead = tokened + (System.currentTimeMillis() - 1000)
        assertEquals(DataSource.NETWORK, load(dead))
        assertEquals(3, requests.size)
    }

    @Test fun anImageOverTheCapIsShownButNotKept() {
        start()
        val requests = fileRequests()
        val url = apiOrigin + server.files.add(1, "huge.png", png() + ByteArray(32 shl 20)).url
        assertEquals(DataSource.NETWORK, load(url))
        assertNull(AppCache.get(context).read(AppCache.key(model().ownId.toString(), url)))
        assertEquals("Bearer ${model().rpc.token}", requests.last().getHeader("Authorization"))
    }

    @Test fun aPosterSourceReadsRangeBlocksOnce() {
        start()
        val requests = fileRequests()
        val bytes = Random(1).nextBytes(700_000)
        val url = apiOrigin + server.files.add(1, "clip.mp4", bytes).url
        val source = PosterRangeSource(url, mediaHeaders(url, model().rpc.token))
        val buffer = ByteArray(1000)
        assertEquals(700_000L, source.size)
        assertEquals(1000, source.readAt(600_000, buffer, 0, 1000))
        assertArrayEquals(bytes.copyOfRange(600_000, 601_000), buffer)
        // A read stops at its block's end; a block read once is kept.
        assertEquals(44, source.readAt(262_100, buffer, 0, 1000))
        assertEquals(bytes[262_143], buffer[43])
        assertEquals(-1, source.readAt(700_000, buffer, 0, 10))
        assertEquals(listOf("bytes=0-262143", "bytes=524288-786431"), requests.map { it.getHeader("Range") })
    }

    @Test fun aServerWithoutRangesIsReadWholeUpTo8MiB() {
        MockWebServer().use { plain ->
            val bytes = Random(2).nextBytes(300_000)
            plain.enqueue(MockResponse().setBody(Buffer().write(bytes)))
            plain.enqueue(MockResponse().setChunkedBody(Buffer().write(ByteArray((8 shl 20) + 1)), 1 shl 20))
            plain.enqueue(MockResponse().setBody(Buffer().write(ByteArray((8 shl 20) + 1))))
            val whole = PosterRangeSource(plain.url("/a.mp4").toString(), emptyMap())
            val buffer = ByteArray(20_000)
            assertEquals(300_000L, whole.size)
            assertEquals(10_000, whole.readAt(290_000, buffer, 0, 20_000))
            assertArrayEquals(bytes.copyOfRange(290_000, 300_000), buffer.copyOf(10_000))
            assertEquals(1, plain.requestCount)
            repeat(2) { assertThrows(IOException::class.java) { PosterRangeSource(plain.url("/b.mp4").toString(), emptyMap()).size } }
        }
    }

    @Test fun anAttachmentOver25MBIsRefusedBeforeItIsSent() {
        start()
        val notes = TestFiles.add("notes.txt", "text/plain", "hello".toByteArray())
        val huge = TestFiles.add("huge.bin", "application/octet-stream", ByteArray((25 shl 20) + 1))
        runBlocking {
            val id = uploadDocument(context, model().rpc, notes)
            assertArrayEquals("hello".toByteArray(), server.files.files.getValue(id).bytes)
            assertEquals("notes.txt", server.files.files.getValue(id).name)
            assertEquals("附件超过 25 MB / Attachment exceeds 25 MB", runCatching { uploadDocument(context, model().rpc, huge) }.exceptionOrNull()?.message)
        }
        assertEquals(1, server.files.files.size)
    }
}
