package chat.inorivoice.android

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// The update jobs, run from MainActivity against the stub server's feed. The manual check's page is the settings
// issue's: the manual check runs here as that page will call it, updates.check(true).
class UpdatesTest : AppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val failed = "下载或验证失败，请重试 / Download or verification failed"

    @Test fun aNewerFeedOpensThePromptAndAnEqualOneNothing() {
        start() // the seed's release is the app's own version
        model().run { it.updates.check(true) }
        waitUntil("the manual check") { ui.onAllNodes(hasText("Update available", substring = true)).fetchSemanticsNodes().isEmpty() && model().updates.message == "当前已是最新版本 / Up to date" }
        server.updates.release("0.2.7", 30)
        launch()
        waitFor("Update available 0.2.7")
    }

    @Test fun aFileThatFailsACheckIsDeletedAndSaysSoAndLaterCloses() {
        server.updates.release("0.2.7", 30)
        server.updates.releases.getJSONObject("android").put("sha256", "0".repeat(64))
        start()
        waitFor("Download")
        ui.onNodeWithText("Download").performClick()
        waitFor(failed)
        assertEquals(1f, model().updates.progress)
        assertNull(model().updates.installer)
        assertTrue(File(context.cacheDir, "updates").list().isNullOrEmpty())
        ui.onNodeWithText("Later").performClick()
        waitUntil("the prompt closing") { ui.onAllNodes(hasText("Update available 0.2.7")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun theDownloadReservesCacheSpaceAndOnlyANewerLeftoverArchiveStays() {
        // A release larger than the cache's 500 MB fails at the reservation, before a byte is fetched.
        server.updates.release("0.2.7", 30)
        server.updates.releases.getJSONObject("android").put("size", 600_000_000)
        start()
        waitFor("Download")
        ui.onNodeWithText("Download").performClick()
        waitFor(failed)
        assertEquals(0f, model().updates.progress)
        // While a download holds its reservation the cache can't be cleared nor resized.
        val cache = AppCache.get(context)
        cache.beginUpdate(1000)
        assertThrows(IllegalStateException::class.java) { cache.clear() }
        assertThrows(IllegalStateException::class.java) { cache.setCapacity(200) }
        cache.endUpdate()
        cache.clear()
        // At start a leftover archive is kept only when it is a newer build than this one.
        for ((code, kept) in listOf(30 to true, 29 to false)) {
            val leftover = File(context.cacheDir, "updates/app-update.apk").apply { parentFile!!.mkdirs(); writeBytes(server.updates.release("0.2.7", code)) }
            AppCache(context).usage()
            assertEquals(kept, leftover.exists())
        }
    }

    @Test fun newerVersionComparesReleasePartsThenPreReleases() {
        // Dotted numbers compare as numbers; missing parts count as 0.
        assertTrue(newerVersion("0.2.7", "0.2.6") && newerVersion("0.10.0", "0.9.9") && newerVersion("1.0.1", "1.0"))
        assertFalse(newerVersion("0.2.6", "0.2.6") || newerVersion("1.0", "1.0.0") || newerVersion("0.2.5", "0.2.6"))
        // A release is newer than its pre-releases, which compare numerically, numbers below words, longer above shorter.
        assertTrue(newerVersion("1.0.0", "1.0.0-rc.1") && newerVersion("1.0.0-alpha.10", "1.0.0-alpha.9"))
        assertTrue(newerVersion("1.0.0-alpha.beta", "1.0.0-alpha.1") && newerVersion("1.0.0-alpha.1", "1.0.0-alpha"))
        assertFalse(newerVersion("1.0.0-rc.1", "1.0.0") || newerVersion("1.0.0-beta", "1.0.0-rc"))
        // Leading zeros in a numeric pre-release and anything else that is no version make no update.
        assertFalse(newerVersion("1.0.0-01", "0.2.6") || newerVersion("v1.0", "0.2.6") || newerVersion("1.0-", "0.2.6") || newerVersion("", "0.2.6"))
    }
}
