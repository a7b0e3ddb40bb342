/*
 * Checks how the app fetches, caches, shows, sends and saves media, using files built in the test:
 * a small PNG, seeded random bytes, and content URIs from TestFiles. Images load through the app's
 * Coil loader via load, which reports whether the result came from the network or from the disk
 * cache. fileRequests wraps the stub's file route so a test can count fetches and read their
 * headers. age backdates a cache entry so it looks stale. PosterRangeSource is called directly to
 * check its block reads and its whole-file fallback. The UI tests paste attachments, open previews
 * and players, send, and save through a shadowed content resolver.
 */
package chat.inorivoice.android

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.test.ExperimentalTestApi
import chat.inorivoice.stub.StubFile
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource as ShadowDataSource
import coil.Coil
import coil.decode.DataSource
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageResult
import coil.request.SuccessResult
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.random.Random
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
import org.robolectric.Shadows.shadowOf

// Attachments, images and video, run from MainActivity against the stub server with files made here.
class MediaTest : AppTest() {
    /**
     * Both resets change process-wide state, so they run before every test rather than once.
     */
    @Before fun resetLoaderAndPlayer() {
        // Each test has a new InoriApp; the loader a previous one made would keep its cache.
        Coil.reset()
        // Robolectric's player decodes nothing: every source is a 10-second clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
    }

    /**
     * A 4 by 3 RGB image encoded as PNG, a real image the loader can decode while staying tiny.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** Each file GET the stub answers, in order. */
    private fun fileRequests(): List<RecordedRequest> {
        // A copy-on-write list, because requests are appended from whichever thread serves them
        // while the test reads the list.
        val seen = CopyOnWriteArrayList<RecordedRequest>()
        val serve = server.routes.getValue("GET /public/")
        // The stub's route is replaced with one that records each request and then hands it on, so
        // only requests after this call are seen, in arrival order.
        server.routes["GET /public/"] = { seen += it; serve(it) }
        return seen
    }

    /** Loads a URL as the app's thumbnails do, past the memory cache; the loader starts on the main looper. */
    private fun load(url: String): DataSource {
        var result: ImageResult? = null
        // The request is built the same way the app builds it, with the memory cache turned off,
        // so the reported source can only be disk or network.
        context.imageLoader.enqueue(imageRequest(context, model(), url).newBuilder().memoryCachePolicy(CachePolicy.DISABLED)
            .listener(onSuccess = { _, it -> result = it }, onError = { _, it -> result = it }).build())
        // The main looper is idled on every poll because the loader's work is dispatched there,
        // and under Robolectric it does not run otherwise.
        waitUntil("image") { shadowOf(Looper.getMainLooper()).idle(); result != null }
        // A success returns its data source, and an error rethrows the loader's throwable so a
        // failed load fails the test.
        return when (val done = result!!) {
            is SuccessResult -> done.dataSource
            is ErrorResult -> throw done.throwable
        }
    }

    private fun age(url: String, millis: Long) {
        // The stored entry for this user and URL is rewritten with its checked time moved back by
        // millis, and everything else is kept. It fails if nothing was cached. For example,
        // age(url, 7_200_000) makes an entry checked just now look two hours old.
        val store = AppCache.get(context)
        val key = AppCache.key(model().ownId.toString(), url)
        store.write(key, store.read(key)!!.let { it.copy(checked = it.checked - millis) }, store.epoch())
    }

    @Test fun theTokenGoesOnlyToTheServersOrigin() {
        start()
        val token = model().rpc.token
        val own = "$apiOrigin/public/files/f1/a.png"
        // A file on apiOrigin gets the bearer token, both from mediaHeaders and on the Coil
        // request.
        assertEquals(mapOf("Authorization" to "Bearer $token"), mediaHeaders(own, token))
        assertEquals("Bearer $token", imageRequest(context, model(), own).headers["Authorization"])
        // Another host, and a loopback address on another port, both get no token, so the match
        // covers the whole origin and not just the path.
        for (foreign in listOf("http://elsewhere.example/public/files/f1/a.png", "http://127.0.0.1:1/public/files/f1/a.png")) {
            assertEquals(emptyMap<String, String>(), mediaHeaders(foreign, token))
            assertNull(imageRequest(context, model(), foreign).headers["Authorization"])
        }
    }

    @Test fun aServerImageIsKeptOnDiskAndRevalidatedWithItsEtagOnceStale() {
        start()
        val requests = fileRequests()
        val file = server.files.add("cat.png", png())
        val url = apiOrigin + file.url
        // The first load goes to the network carrying the token, and the second is served from
        // disk without a new request.
        assertEquals(DataSource.NETWORK, load(url))
        assertEquals("Bearer ${model().rpc.token}", requests.single().getHeader("Authorization"))
        assertEquals(DataSource.DISK, load(url))
        assertEquals(1, requests.size)
        // Past the hour the copy is still shown, and asked after behind it.
        age(url, 2 * 3600_000L)
        assertEquals(DataSource.DISK, load(url))
        waitUntil("revalidation") { requests.size == 2 }
        // The revalidation sends the stored ETag, and afterwards the entry's checked time is
        // refreshed to within the last minute.
        assertEquals(file.etag, requests[1].getHeader("If-None-Match"))
        waitUntil("refreshed copy") { AppCache.get(context).read(AppCache.key(model().ownId.toString(), url))!!.checked > System.currentTimeMillis() - 60_000 }
    }

    @Test fun aTokenedImageIsKeptFiveMinutesAndNeverPastItsExpiry() {
        start()
        val requests = fileRequests()
        val tokened = apiOrigin + server.files.add("cat.png", png()).url + "?accessToken=t&expires="
        // Token URLs carry their expiry in milliseconds after expires=, and this one is an hour
        // ahead.
        val live = tokened + (System.currentTimeMillis() + 3600_000)
        assertEquals(DataSource.NETWORK, load(live))
        assertEquals(DataSource.DISK, load(live))
        // Six minutes is past the five-minute keep for token URLs, so this load goes back to the
        // network.
        age(live, 6 * 60_000L)
        assertEquals(DataSource.NETWORK, load(live))
        // An already expired URL also goes to the network. The three requests are the first load,
        // the reload after aging, and this one.
        val dead = tokened + (System.currentTimeMillis() - 1000)
        assertEquals(DataSource.NETWORK, load(dead))
        assertEquals(3, requests.size)
    }

    @Test fun anImageOverTheCapIsShownButNotKept() {
        start()
        val requests = fileRequests()
        // The file is a PNG followed by 32 MiB of zeros, which is over the cap, so it still
        // decodes but leaves no cache entry.
        val url = apiOrigin + server.files.add("huge.png", png() + ByteArray(32 shl 20)).url
        assertEquals(DataSource.NETWORK, load(url))
        assertNull(AppCache.get(context).read(AppCache.key(model().ownId.toString(), url)))
        assertEquals("Bearer ${model().rpc.token}", requests.last().getHeader("Authorization"))
    }

    @Test fun aPosterSourceReadsRangeBlocksOnce() {
        start()
        val requests = fileRequests()
        // The 700,000 seeded bytes span blocks of 262,144 bytes: block 0 covers 0 to 262143, and
        // block 2 starts at 524288.
        val bytes = Random(1).nextBytes(700_000)
        val url = apiOrigin + server.files.add("clip.mp4", bytes).url
        val source = PosterRangeSource(url, mediaHeaders(url, model().rpc.token))
        val buffer = ByteArray(1000)
        // Learning the size fetches block 0, which is the first Range in the log below. The read
        // at 600,000 then fetches block 2.
        assertEquals(700_000L, source.size)
        assertEquals(1000, source.readAt(600_000, buffer, 0, 1000))
        assertArrayEquals(bytes.copyOfRange(600_000, 601_000), buffer)
        // A read stops at its block's end; a block read once is kept.
        assertEquals(44, source.readAt(262_100, buffer, 0, 1000))
        assertEquals(bytes[262_143], buffer[43])
        // A read at the size returns -1 for end of file and adds no request.
        assertEquals(-1, source.readAt(700_000, buffer, 0, 10))
        assertEquals(listOf("bytes=0-262143", "bytes=524288-786431"), requests.map { it.getHeader("Range") })
    }

    @Test fun aServerWithoutRangesIsReadWholeUpTo8MiB() {
        MockWebServer().use { plain ->
            val bytes = Random(2).nextBytes(300_000)
            // The server answers three times, in order: a plain 300,000-byte body, then two bodies
            // one byte over 8 MiB, one sent chunked and one with a fixed length.
            plain.enqueue(MockResponse().setBody(Buffer().write(bytes)))
            plain.enqueue(MockResponse().setChunkedBody(Buffer().write(ByteArray((8 shl 20) + 1)), 1 shl 20))
            plain.enqueue(MockResponse().setBody(Buffer().write(ByteArray((8 shl 20) + 1))))
            // With no range support the whole file is fetched once. The read at 290,000 gets only
            // the last 10,000 bytes, and the request count stays at one.
            val whole = PosterRangeSource(plain.url("/a.mp4").toString(), emptyMap())
            val buffer = ByteArray(20_000)
            assertEquals(300_000L, whole.size)
            assertEquals(10_000, whole.readAt(290_000, buffer, 0, 20_000))
            assertArrayEquals(bytes.copyOfRange(290_000, 300_000), buffer.copyOf(10_000))
            assertEquals(1, plain.requestCount)
            // Both oversized bodies, chunked and fixed-length, make size throw IOException.
            repeat(2) { assertThrows(IOException::class.java) { PosterRangeSource(plain.url("/b.mp4").toString(), emptyMap()).size } }
        }
    }

    private fun composer() = ui.onNode(hasSetTextAction())

    /**
     * All the URIs go into one clip: the first as the clip's own item, the rest as added items.
     */
    private fun clip(vararg uris: Uri) = app!!.onActivity { activity ->
        activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(
            ClipData.newUri(activity.contentResolver, "files", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } })
    }

    /** Pastes with Ctrl+V, as a keyboard does. */
    @OptIn(ExperimentalTestApi::class)
    private fun paste(vararg uris: Uri) {
        clip(*uris)
        // Ctrl+V on the focused composer goes through the key handling, which is a separate path
        // from the field's paste action used later.
        composer().requestFocus().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
    }

    private fun tap(description: String) = ui.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The message is posted to channel 1 as userId, with the given stub files' ids attached.
     */
    private fun sendMessage(userId: Int, content: String, vararg files: StubFile) =
        server.call(userId, "messages.send", obj("channelId" to 1, "content" to "<p>$content</p>", "fileIds" to JSONArray(files.map { it.id })))

    /**
     * Searches the view tree depth-first and returns the first VideoView, or null if there is
     * none.
     */
    private fun find(root: View?): VideoView? = when (root) {
        is VideoView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it)) }
        else -> null
    }

    /** The player showing, in the newest dialog or else in the activity, its surface made as the platform makes it on screen. */
    private fun player(inDialog: Boolean): VideoView {
        var view: VideoView? = null
        waitUntil("a player") {
            // Full-screen viewers are searched for in the newest dialog, and inline players in the
            // activity's window.
            view = if (inDialog) find(ShadowDialog.getLatestDialog()?.window?.decorView) else { var found: VideoView? = null; app!!.onActivity { found = find(it.window.decorView) }; found }
            view != null
        }
        // Every registered surface callback is told that the fake holder's surface was created, so
        // the view can go on toward playback.
        shadowOf(view).fakeSurfaceHolder.let { holder -> holder.callbacks.forEach { it.surfaceCreated(holder) } }
        return view!!
    }

    /** Saves through the button and returns what the gallery was given. */
    private fun saveToGallery(): ContentValues {
        var gallery: ShadowContentResolver? = null
        app!!.onActivity { gallery = shadowOf(it.contentResolver) }
        // The next insert gets id 1, so a stream is registered at id 1 in both the image and the
        // video collection to catch the write whichever type is saved.
        gallery!!.setNextDatabaseIdForInserts(1)
        for (collection in listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
            gallery!!.registerOutputStream(Uri.parse("$collection/1"), ByteArrayOutputStream())
        ui.onNodeWithText("Save to gallery").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Saved to gallery")
        // The last insert's values show the MIME type and folder the app chose.
        return gallery!!.insertStatements.last().contentValues
    }

    @Test fun pastedFilesWaitAsTilesThenGoUpWithTheMessage() {
        openGeneral()
        val photo = png()
        val video = Random(3).nextBytes(2000)
        // Two files are pasted at once through Ctrl+V.
        paste(TestFiles.add("photo.png", "image/png", photo), TestFiles.add("clip.mp4", "video/mp4", video))
        // The field's own paste hands what it gets to the same list.
        clip(TestFiles.add("notes.txt", "text/plain", "hello".toByteArray()))
        composer().performSemanticsAction(SemanticsActions.PasteText)
        // Three Remove buttons mean every pasted file became a tile.
        waitUntil("three tiles") { ui.onAllNodesWithContentDescription("Remove").fetchSemanticsNodes().size == 3 }
        ui.onNodeWithText("File").assertIsNotEnabled()
        tap("Preview image")
        waitFor("Save to gallery")
        tap("Close")
        ui.onNodeWithText("Play video").performSemanticsAction(SemanticsActions.OnClick)
        val viewer = player(inDialog = true)
        // The shadow player does not prepare on its own, so the test calls onPrepared and then
        // expects the view to be started.
        shadowOf(viewer).onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(ShadowVideoView.START, shadowOf(viewer).currentVideoState)
        tap("Close")
        // Removing the third tile, notes.txt, leaves only the photo and the clip to send.
        ui.onAllNodesWithContentDescription("Remove")[2].performClick()
        composer().performTextInput("Holiday")
        waitUntil("the text") { model().composer == "Holiday" }
        tap("Send")
        waitUntil("the message") { server.messages.messages.any { it.s("content").contains("Holiday") } }
        // The last message's file rows are mapped back to stub files to check their names in order
        // and that the video's bytes arrived unchanged.
        val sent = rows(server.messages.messages.last().optJSONArray("files")).map { server.files.files.getValue(it.s("id")) }
        assertEquals(listOf("photo.png", "clip.mp4"), sent.map { it.name })
        assertArrayEquals(video, sent[1].bytes)
        waitUntil("the tiles gone and the image shown") { ui.onAllNodesWithContentDescription("Remove").fetchSemanticsNodes().isEmpty() &&
            ui.onAllNodesWithContentDescription("Image").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aFileOver25MBOrAChangedDraftKeepsTheAttachmentsAndSaysWhy() {
        openGeneral()
        // The file is one byte over 25 MiB, so sending is refused and the file stays attached.
        paste(TestFiles.add("huge.bin", "application/octet-stream", ByteArray((25 shl 20) + 1)))
        waitFor("File")
        tap("Send")
        waitFor("附件超过 25 MB / Attachment exceeds 25 MB")
        tap("Remove")
        paste(TestFiles.add("notes.txt", "text/plain", "hello".toByteArray()))
        waitFor("File")
        // The draft changes while the file goes up.
        val m = model()
        val upload = server.routes.getValue("POST /upload")
        // The draft is changed inside the upload request, after Send was tapped, so the upload
        // returns to a different draft.
        server.routes["POST /upload"] = { m.composer = "Changed"; upload(it) }
        tap("Send")
        waitFor("Conversation or draft changed. Attachments kept; review and send again.")
        // Channel 1 still holds its one attachment, notes.txt reached the server's files, and no
        // message carries any file.
        assertEquals(1, m.attachments[1]!!.size)
        assertEquals(listOf("notes.txt"), server.files.files.values.map { it.name })
        assertTrue(server.messages.messages.none { it.optJSONArray("files")?.length() ?: 0 > 0 })
    }

    @Test fun anImageShowsAsAThumbnailAndItsPreviewSavesItToTheGallery() {
        val file = server.files.add("cat.png", png())
        sendMessage(2, "Look", file)
        openGeneral()
        tap("Image")
        waitFor("Save to gallery")
        val saved = saveToGallery()
        assertEquals("image/png", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Pictures/Inori", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // A download that fails says so.
        tap("Close")
        // Emptying the stub's files makes the next download fail.
        server.files.files.clear()
        tap("Image")
        ui.onNodeWithText("Save to gallery").performClick()
        waitFor("Could not save. Check photo permissions and storage, then retry.")
    }

    @Test fun aVideoShowsItsPosterPlaysInlineAndFullScreenAndOffersSavingWhenItCannotPlay() {
        // The shadow retriever gets a 16 by 9 frame at time 0 for PosterRangeSource sources,
        // giving the clip a poster to extract.
        ShadowMediaMetadataRetriever.addFrame(ShadowDataSource.toDataSource(PosterRangeSource("", emptyMap())), 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888))
        sendMessage(2, "Watch", server.files.add("clip.mp4", Random(4).nextBytes(3000)))
        openGeneral()
        // The poster's content description is the file name.
        waitUntil("the poster") { ui.onAllNodesWithContentDescription("clip.mp4").fetchSemanticsNodes().isNotEmpty() }
        tap("Play video")
        val inline = player(inDialog = false)
        shadowOf(inline).onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(ShadowVideoView.START, shadowOf(inline).currentVideoState)
        tap("Fullscreen")
        waitFor("Playing fullscreen")
        val full = player(inDialog = true)
        shadowOf(full).onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(ShadowVideoView.START, shadowOf(full).currentVideoState)
        tap("Exit fullscreen")
        gone("Playing fullscreen")
        // An error reported by the inline player makes the app offer a download and saving instead
        // of playback.
        shadowOf(player(inDialog = false)).onErrorListener.onError(MediaPlayer(), 1, 0)
        waitFor("Cannot play this format. Download to open it.")
        assertEquals("video/mp4", saveToGallery().getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }

    @Test fun anotherFileShowsItsNameAndOpensItsUrl() {
        val file = server.files.add("notes.txt", "hello".toByteArray())
        sendMessage(2, "Read this", file)
        openGeneral()
        ui.onNodeWithText("notes.txt").performClick()
        // The file opens in another app through an ACTION_VIEW intent on its full URL.
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(apiOrigin + file.url, opened.dataString)
    }
}
