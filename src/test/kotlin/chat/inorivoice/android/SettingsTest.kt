/*
 * Drives the settings hub end to end. Each test starts MainActivity through AppTest, opens the hub
 * with a long press on the You bar, acts on a page through Compose test finders, then checks both
 * the UI and the stub server's stored state. The helpers are meant to be used in order: open
 * reaches the hub and a row, then scroll and choose act inside the page. preference reads user 1's
 * preference rows on the server, so a test can wait until a local choice has reached the account.
 * The last two tests call the model's cloud object directly to pin down its revision and conflict
 * rules.
 */
package chat.inorivoice.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import chat.inorivoice.stub.fail
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

// The settings hub and its pages, run from MainActivity against the stub server, and CloudUserData's rules.
class SettingsTest : AppTest() {
    /** Long-presses the You bar and opens the hub's row [page], if one is named. */
    private fun open(page: String? = null) {
        // The You bar also answers a plain click, which only switches to the Account tab (see
        // StartTest), so the long press is what opens the hub. Requiring a click action picks the
        // bar itself among the nodes described as You.
        ui.onNode(hasContentDescription("You") and hasClickAction()).performTouchInput { longClick() }
        // Search settings is the hub's filter field, so its presence shows the hub is up before
        // any row is clicked.
        waitFor("Search settings")
        if (page == null) return
        ui.onNodeWithText(page).performClick()
        // All settings appears only once a page has replaced the hub list.
        waitFor("All settings")
    }

    /** Scrolls the page's list to [text], once it is there. */
    private fun scroll(text: String) = waitUntil("\"$text\" in the list") { runCatching { ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }

    /** Opens the dropdown showing [current] and picks [next]. */
    private fun choose(current: String, next: String) { ui.onNodeWithText(current).performClick(); ui.onNodeWithText(next).performClick() }

    /**
     * Gives the value of the row with this key among user 1's preference rows on the server. It is
     * null when the user has no rows or no row has that key. Tests poll it to see a local choice
     * arrive on the account.
     */
    private fun preference(key: String) = server.userData.preferences[1].orEmpty().find { it.s("key") == key }?.opt("value")

    @Test fun theHubOpensFromTheYouBarFiltersAndBackOrASwipeReturnsToTheListThenTheTab() {
        start()
        open()
        // The filter narrows the rows: lang keeps Language and hides Profile, zzz matches nothing,
        // and the empty text brings every row back.
        ui.onNode(hasSetTextAction()).performTextReplacement("lang")
        waitFor("Language")
        gone("Profile")
        ui.onNode(hasSetTextAction()).performTextReplacement("zzz")
        waitFor("No matching settings")
        ui.onNode(hasSetTextAction()).performTextReplacement("")
        ui.onNodeWithText("Storage & connection").performClick()
        waitFor("All settings")
        // Back from a page returns to the hub list, not to the tab the hub was opened from.
        back()
        gone("All settings")
        ui.onNodeWithText("Updates").performClick()
        waitFor("Check for updates")
        // A right swipe on a page acts like back and returns to the list.
        ui.onRoot().performTouchInput { swipeRight() }
        gone("All settings")
        // A second back leaves the hub and lands on the home tab's channel page, where it was
        // opened.
        back()
        gone("Search settings")
        waitFor("general")
        assertEquals("home" to "channels", model().tab to model().page)
    }

    @Test fun theProfileEditorSavesAndAFailedSaveLeavesItUsable() {
        start()
        open("Profile")
        ui.onNodeWithText("Edit profile").performClick()
        fill("Bio", "Plays the piano.")
        fill("Color HEX", "#112233")
        // The real handler is kept so the test can put it back after the forced failure.
        val save = server.handlers.getValue("users.updateProfile")
        // Every profile save now errors with this message. The editor must show the message and
        // stay open.
        server.handlers["users.updateProfile"] = { fail("UNAVAILABLE", "Try later") }
        ui.onNodeWithText("Save").performScrollTo().performClick()
        waitFor("Try later")
        server.handlers["users.updateProfile"] = save
        // The button is enabled after the failure, so the same edits can be saved again.
        ui.onNodeWithText("Save").assertIsEnabled().performScrollTo().performClick()
        // The editor closing, with its Display name field gone, is the sign that the retry
        // succeeded.
        gone("Display name")
        assertEquals("Plays the piano." to "#112233", server.user(1).s("bio") to server.user(1).s("profileColor"))
        // The saved bio then shows on the profile page.
        waitFor("Plays the piano.")
    }

    @Test fun theAccountPageOpensTheYouTabsDialogs() {
        start()
        open("Account & security")
        ui.onNodeWithText("Nickname").performClick()
        waitUntil("the nickname editor") { ui.onAllNodes(hasSetTextAction() and hasText("Nickname")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun appearanceAndLanguageApplyAtOnceAndSyncWithTheAccount() {
        start()
        open("Appearance")
        // system is the theme dropdown's value before any choice.
        choose("system", "dark")
        waitUntil("theme saved to the account") { model().theme == "dark" && preference("theme") == "dark" }
        back()
        ui.onNodeWithText("Language").performClick()
        // System is the language dropdown's value before the choice. The Chinese heading appearing
        // proves the language applies without a restart.
        choose("System", "中文")
        waitFor("所有设置")
        waitUntil("language saved to the account") { model().language == "zh" && preference("language") == "zh" }
        // Another device changes the theme: the next sign-in here takes it.
        server.call(1, "userData.savePreference", obj("key" to "theme", "value" to "light", "expectedRevision" to 1))
        // launch restarts the activity, so the new session reads the account's preferences again
        // and takes the light theme.
        launch()
        waitUntil("the account's theme and language") { model().loggedIn && model().theme == "light" && model().language == "zh" }
        // The You bar's description is now Chinese, so the restored language drives the texts too.
        waitUntil("texts in Chinese") { ui.onAllNodes(hasContentDescription("我的")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun storageChangesTheCapacityClearsAfterConfirmingAndSharesDiagnostics() {
        // A 1.5 MB file written straight into the cache directory, outside anything the app
        // tracks, which the clear must still delete.
        val leftover = File(context.cacheDir, "leftover.bin").apply { writeBytes(ByteArray(1_500_000)) }
        start()
        open("Storage & connection")
        waitUntil("usage shown") { ui.onAllNodes(hasText("Used ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("200 MB").performClick()
        // Both the page's usage line and the AppCache instance must report the 200 MB capacity.
        waitUntil("capacity set") { ui.onAllNodes(hasText("/ 200 MB", substring = true)).fetchSemanticsNodes().isNotEmpty() && AppCache.get(context).capacityMb == 200 }
        ui.onNodeWithText("Clear cache").performClick()
        // Clear cache only opens a confirmation, and Clear confirms it.
        ui.onNodeWithText("Clear").performClick()
        // Clearing the cache keeps the user signed in.
        waitUntil("cache cleared") { model().loggedIn && !leftover.exists() }
        ui.onNodeWithText("Share diagnostics").performClick()
        // Robolectric records started activities instead of running them, so the chooser intent
        // can be read back here.
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // The report is shared through the app's .files content authority and points at
        // updates/diagnostics.txt in the cache directory.
        assertEquals("content://${context.packageName}.files/updates/diagnostics.txt", stream.toString())
        // The report opens with the app name and the build's version name.
        assertTrue(File(context.cacheDir, "updates/diagnostics.txt").readText().startsWith("Inori ${BuildConfig.VERSION_NAME}"))
    }

    @Test fun checkForUpdatesSaysUpToDateOrFailedOrOpensThePrompt() {
        start()
        open("Updates")
        ui.onNodeWithText("Check for updates").performClick()
        // The seeded feed's Android release is the app's own version, so the first check finds
        // nothing newer.
        waitFor("当前已是最新版本 / Up to date")
        ui.onNodeWithText("Update available", substring = true).assertDoesNotExist()
        val feed = server.routes.getValue("GET /download/releases.json")
        // The wrapped route still builds the normal feed response, but with a 500 status, so only
        // the status makes this check fail.
        server.routes["GET /download/releases.json"] = { feed(it).setResponseCode(500) }
        ui.onNodeWithText("Check for updates").performClick()
        waitFor("检查失败，请稍后重试 / Update check failed")
        server.routes["GET /download/releases.json"] = feed
        // Raising the feed's version to 0.2.7 with the normal route back turns the next check into
        // the update prompt.
        server.updates.releases.getJSONObject("android").put("version", "0.2.7")
        ui.onNodeWithText("Check for updates").performClick()
        waitFor("Update available 0.2.7")
    }

    @Test fun aStaleFetchKeepsNewerDraftsAndPreferencesAndReportsOnlyNewDrafts() {
        start()
        val cloud = model().cloud
        // Builds a fetch result with one top-level draft for channel 1 and one theme preference,
        // both carrying the given text and revision.
        fun data(revision: Int, text: String) = obj(
            "drafts" to JSONArray().put(obj("channelId" to 1, "parentMessageId" to 0, "content" to text, "title" to "", "revision" to revision)),
            "preferences" to JSONArray().put(obj("key" to "theme", "value" to text, "revision" to revision)))
        // onActivity runs the block on the main thread, where the cloud object is used.
        app!!.onActivity {
            // apply returns the drafts it newly took in. Revision 2 against an empty cache is
            // taken and reported as new.
            assertEquals(listOf("new"), cloud.apply(data(2, "new")).map { it.s("content") })
            // Revision 1 is older than the cached 2, so nothing changes and nothing is reported.
            assertEquals(emptyList<Any>(), cloud.apply(data(1, "old")))
            assertEquals("new" to "new", cloud.snapshot.rows("drafts").single().s("content") to cloud.snapshot.rows("preferences").single().s("value"))
            // An equal revision is reported again, but not while a local edit waits.
            assertEquals(1, cloud.apply(data(2, "new")).size)
            // A local edit to the same draft now waits to be sent.
            cloud.queue(1, 0, "mine", "")
            // Even a newer revision 3 is neither reported nor applied while that edit waits.
            assertEquals(emptyList<Any>(), cloud.apply(data(3, "newer")))
        }
    }

    @Test fun theCloudPageSavesPreferencesResolvesDraftConflictsAndPagesAndMarksTheInbox() {
        // Yuzu sends 21 messages in channel 4, so the inbox needs a second page. Ping 20 is on the
        // first page of 20, and Ping 0 needs Load more.
        repeat(21) { server.call(2, "messages.send", obj("channelId" to 4, "content" to "<p>Ping $it</p>")) }
        start()
        val cloud = model().cloud
        // Moves the server's draft past the given revision, then queues and flushes a local edit
        // still based on it. The flush cannot land, so a conflict is left for the page to list.
        fun conflict(content: String, revision: Int) {
            server.call(1, "userData.saveDraft", obj("channelId" to 1, "content" to "cloud $content", "expectedRevision" to revision))
            runBlocking { cloud.queue(1, 0, content, ""); cloud.flush() }
        }
        fun synced(key: String) = model().preferences.find { it.s("key") == key }?.opt("value")
        fun draft() = server.userData.drafts[1]!!.single().s("content")
        // The server's draft goes from revision 0 to 1, so the local edit based on 0 conflicts.
        conflict("local", 0)
        open("Account sync & inbox")
        scroll("Ping 20")
        scroll("Direct message notifications")
        ui.onNode(hasContentDescription("Direct message notifications")).performClick()
        waitUntil("dm saved") { synced("dm") == false }
        // Direct is the mode dropdown's value before In-app window is chosen.
        choose("Direct", "In-app window")
        waitUntil("mode saved") { synced("mode") == "window" }
        // The server moves on again: keeping the local copy still wins, on the server's latest revision.
        server.call(1, "userData.saveDraft", obj("channelId" to 1, "content" to "cloud again", "expectedRevision" to 1))
        scroll("Keep local")
        ui.onNodeWithText("Keep local").performClick()
        gone("Keep local")
        // The server's draft moved to revision 2 with cloud again, then to 3 when Keep local saved
        // local.
        assertEquals("local", draft())
        // The next conflict is built on revision 3, the one Keep local left.
        conflict("local again", 3)
        // A theme choice reloads the page, which lists the new conflict.
        scroll("dark")
        ui.onNodeWithText("dark").performClick()
        scroll("Use cloud")
        ui.onNodeWithText("Use cloud").performClick()
        gone("Use cloud")
        // Use cloud drops the waiting local edit and leaves the server's copy as it is.
        assertEquals(emptyList<Any>() to "cloud local again", cloud.pendingDrafts() to draft())
        waitUntil("theme saved") { model().theme == "dark" && preference("theme") == "dark" }
        scroll("Ping 20")
        ui.onNodeWithText("Ping 20").performClick()
        // Opening a notification marks it read on the server, while the model holds the first page
        // of 20.
        waitUntil("read") { server.notifications.notifications.last().optBoolean("read") && model().notifications.size == 20 }
        scroll("Load more")
        ui.onNodeWithText("Load more").performClick()
        scroll("Ping 0")
    }
}
