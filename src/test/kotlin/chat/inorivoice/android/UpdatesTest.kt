/*
 * Tests the update flow from the feed's prompt through download, checks and install, against the
 * stub server's feed. Before each test the installed app is given the stub's release certificate,
 * so archives the stub builds pass the signature check unless a test replaces it. downloadFails
 * holds the shared refusal outcome. The shadow at the end lets Robolectric read an archive's
 * signature on the host. The last test calls newerVersion directly to fix the version ordering.
 */
package chat.inorivoice.android

import android.content.Intent
import android.content.pm.Signature
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import chat.inorivoice.stub.StubUpdates
import java.io.File
import java.io.FileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// The update jobs, run from MainActivity against the stub server's feed; the manual check is SettingsTest's.
@Config(shadows = [ShadowIncrementalManager::class])
class UpdatesTest : AppTest() {
    /**
     * The bilingual message shown when a download or any check on the archive fails.
     */
    private val failed = "下载或验证失败，请重试 / Download or verification failed"

    // Robolectric installs the app unsigned; on a device the installed app carries the release key's signature.
    @Before fun signInstalledApp() = installedSignature(Signature(StubUpdates.certificate.encoded))

    private fun installedSignature(signature: Signature) {
        // Overwrites the installed package's signatures in Robolectric's package manager, which
        // the archive's signatures are compared against.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(signature)
    }

    /**
     * Clicks Download and checks the refusal path: the failure message shows, no installer is
     * kept, and the updates cache folder is left empty.
     */
    private fun downloadFails() {
        waitFor("Download")
        ui.onNodeWithText("Download").performClick()
        waitFor(failed)
        assertNull(model().updates.installer)
        assertTrue(File(context.cacheDir, "updates").list().isNullOrEmpty())
    }

    @Test fun aNewerFeedOpensThePromptAtStart() {
        start() // the seed's release is the app's own version
        // Publishes 0.2.7 with version code 30, so the relaunch's check at start finds a newer
        // release.
        server.updates.release("0.2.7", 30)
        launch()
        waitFor("Update available 0.2.7")
    }

    @Test fun aFileThatFailsACheckIsDeletedAndSaysSoAndLaterCloses() {
        server.updates.release("0.2.7", 30)
        // The feed's sha256 no longer describes the archive, so the hash check fails after
        // download.
        server.updates.releases.getJSONObject("android").put("sha256", "0".repeat(64))
        start()
        downloadFails()
        // Progress is 1, so the whole file was fetched before the check refused it.
        assertEquals(1f, model().updates.progress)
        ui.onNodeWithText("Later").performClick()
        gone("Update available 0.2.7")
    }

    @Test fun aGoodArchiveOffersInstallWhichOpensTheInstallerOrFirstTheSettingsButNotInACallNorAfterACacheClear() {
        server.updates.release("0.2.7", 30)
        start()
        waitFor("Download")
        ui.onNodeWithText("Download").performClick()
        waitFor("Install")
        val started = shadowOf(context)
        // Without install permission the unknown-sources settings open first; with it the installer opens on the file.
        ui.onNodeWithText("Install").performClick()
        // Without install permission, the first click opens the unknown-sources settings for this
        // package.
        started.nextStartedActivity.run { assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${context.packageName}", action to dataString) }
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        ui.onNodeWithText("Install").performClick()
        started.nextStartedActivity.run {
            // The installer gets the archive through the app's .files content URI with the
            // package-archive type, and read permission is granted on it.
            assertEquals(listOf(Intent.ACTION_VIEW, "content://${context.packageName}.files/updates/app-update.apk", "application/vnd.android.package-archive"), listOf(action, dataString, type))
            assertTrue(flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        // In a voice call the button refuses to install.
        val m = model()
        // Setting voiceChannel on the main thread puts the model in a call.
        app!!.onActivity { m.voiceChannel = 1 }
        ui.onNodeWithText("Install").assertIsNotEnabled()
        app!!.onActivity { m.voiceChannel = 0 }
        // A cache clear removes the archive: Install then asks for a new download.
        AppCache.get(context).clear()
        ui.onNodeWithText("Install").performClick()
        waitFor("安装包缓存已清理，请重新下载 / Download the update again")
        waitFor("Download")
    }

    // One download each: Robolectric keeps an archive path's first parse for the whole run, so a second archive written
    // to the same path would read as the first.
    @Test fun anArchiveThatIsNoHigherVersionCodeIsRefusedAndDeleted() {
        // Version code 29 is no higher than the installed build's, so the archive is refused.
        server.updates.release("0.2.7", 29)
        start()
        downloadFails()
    }

    @Test fun anArchiveWithOtherSignaturesIsRefusedAndDeleted() {
        // The installed app now carries a signature other than the release certificate that signs
        // the archive.
        installedSignature(Signature(byteArrayOf(1, 2, 3)))
        server.updates.release("0.2.7", 30)
        start()
        downloadFails()
    }

    @Test fun theDownloadReservesCacheSpaceAndOnlyANewerLeftoverArchiveStays() {
        // A release larger than the cache's 500 MB fails at the reservation, before a byte is fetched.
        server.updates.release("0.2.7", 30)
        // 600,000,000 bytes is more than the cache's 500 MB, so the reservation fails.
        server.updates.releases.getJSONObject("android").put("size", 600_000_000)
        start()
        waitFor("Download")
        ui.onNodeWithText("Download").performClick()
        waitFor(failed)
        // Progress 0 means nothing was fetched.
        assertEquals(0f, model().updates.progress)
        // While a download holds its reservation the cache can't be cleared nor resized.
        val cache = AppCache.get(context)
        // A 1000-byte reservation is held until endUpdate, and clear and setCapacity throw while
        // it is held.
        cache.beginUpdate(1000)
        assertThrows(IllegalStateException::class.java) { cache.clear() }
        assertThrows(IllegalStateException::class.java) { cache.setCapacity(200) }
        cache.endUpdate()
        cache.clear()
        // At start a leftover archive is kept only when it is a newer build than this one.
        for ((code, kept) in listOf(30 to true, 29 to false)) {
            // release returns the archive bytes it builds, and they are written where a download
            // would leave them.
            val leftover = File(context.cacheDir, "updates/app-update.apk").apply { parentFile!!.mkdirs(); writeBytes(server.updates.release("0.2.7", code)) }
            // A fresh AppCache's usage pass is what decides whether the leftover archive stays.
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

/** The framework reads an archive's signature through a memory-mapped source that needs a JDK-private buffer class on the host; this sends it through its pure-Java file source. */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ShadowIncrementalManager {
    companion object {
        /**
         * Answering true for every descriptor sends the framework down its file-based signature
         * reader.
         */
        @JvmStatic @Implementation fun isIncrementalFileFd(fd: FileDescriptor) = true
    }
}
