/*
 * Each test drives the running app to the You tab with start() and openYou(), then acts through
 * the scroll, tap and fill helpers. It checks the result either in the stub server's stored users
 * or in the app's model. Image uploads go through pick(), which must come after the tap that opens
 * the picker, because it answers the activity that tap started. Choices that must be kept are
 * checked by calling launch() again and scrolling to each expected text. performScrollToNode fails
 * when no node holds that text.
 */
package chat.inorivoice.android

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import chat.inorivoice.stub.fail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

// The "you" tab's jobs, run from MainActivity against the stub server.
class YouTest : AppTest() {
    /**
     * Waiting for "Account" makes every later step act on the open tab rather than on the screen
     * before it.
     */
    private fun openYou() {
        ui.onNode(hasContentDescription("You") and hasClickAction()).performClick()
        waitFor("Account")
    }

    /** Answers the picker the app started with a small image, TestFiles' [name]. */
    private fun pick(name: String) {
        // Idling first lets the tap that opens the picker finish, so the activity it started is
        // recorded before it is read here.
        ui.waitForIdle()
        app!!.onActivity {
            // This takes the oldest activity started for a result that has not yet been read; if
            // none was started it is null, and request.intent throws, failing the test.
            val request = shadowOf(it).nextStartedActivityForResult
            // The returned data is the URI that TestFiles.add gives for these three bytes under
            // the given name and type.
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(TestFiles.add(name, "image/png", byteArrayOf(1, 2, 3))))
        }
    }

    /** Scrolls the own profile to [text] and taps it. */
    private fun click(text: String) = ui.onNodeWithText(scrollTo(text)).performClick()

    /**
     * This returns text unchanged after scrolling the single scrollable node until a node holding
     * it is shown, so click can find it. Called alone, it serves as a check that the text is on
     * screen.
     */
    private fun scrollTo(text: String) = text.also { ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it)) }

    /** Opens the dropdown showing [current] and picks [next]. */
    private fun choose(current: String, next: String) { click(current); ui.onNodeWithText(next).performClick(); waitFor(next) }

    @Test fun aPickedAvatarIsUploadedAndDrawn() {
        start()
        openYou()
        // Before the upload, two nodes show the initial "I"; the check at the end expects one
        // fewer.
        assertEquals(2, ui.onAllNodesWithText("I").fetchSemanticsNodes().size)
        click("Avatar")
        pick("me.png")
        waitFor("Avatar set")
        assertEquals("me.png", server.user(1).getJSONObject("avatar").s("name"))
        // The You bar's avatar draws the picture in place of the initial.
        assertEquals(1, ui.onAllNodesWithText("I").fetchSemanticsNodes().size)
    }

    @Test fun theAccountDialogsMakeTheirCallsAndShowRefusals() {
        start()
        openYou()
        click("Nickname")
        // A blank nickname is refused first, so both the error path and the save are exercised.
        fill("Nickname", " ")
        ui.onNodeWithText("OK").performClick()
        waitFor("Enter a nickname")
        fill("Nickname", "Ino")
        ui.onNodeWithText("OK").performClick()
        waitUntil("nickname saved") { model().name(1) == "Ino" }
        click("Password")
        fill("Current password", "wrong")
        fill("New password", "new-pass")
        ui.onNodeWithText("OK").performClick()
        waitFor("Wrong current password")
        // Only the current password is typed again; "new-pass" must still be in its field. The
        // dialog closes only on success, which profileDialog == null checks.
        fill("Current password", "inori-pass")
        ui.onNodeWithText("OK").performClick()
        waitUntil("password changed") { server.user(1).s("password") == "new-pass" && model().profileDialog == null }
        click("Apply for Bot")
        fill("What the bot is for", "Plays music")
        ui.onNodeWithText("OK").performClick()
        waitUntil("bot application filed") { server.user(1).s("botApplication") == "Plays music" && model().profileDialog == null }
        click("Delete Account")
        // Deletion needs the password that was just changed. Success leaves the screen that shows
        // "Username or email", and user 1 is gone from the server.
        fill("Password", "new-pass")
        ui.onNodeWithText("Delete").performClick()
        waitFor("Username or email")
        assertTrue(server.users.none { it.id() == 1 })
    }

    @Test fun personalizationAppliesAtOnceAndIsKept() {
        start()
        openYou()
        // Each pair is a dropdown's shown value and the value to pick; choose finds the dropdown
        // by the first and waits for the second.
        for ((current, next) in listOf("plain" to "image", "system" to "dark", "violet" to "rose", "medium" to "large", "cozy" to "compact"))
            choose(current, next)
        click("Upload Background")
        pick("sky.png")
        waitUntil("background uploaded") { model().user(1).optJSONObject("background")?.s("name") == "sky.png" }
        // launch() starts the app again, so each scroll below passes only if the chosen value is
        // shown again.
        launch()
        waitFor("general")
        openYou()
        for (text in listOf("image", "dark", "rose", "large", "compact")) scrollTo(text)
    }

    @Test fun privacyChoicesAreKeptAndARefusalKeepsTheOldOne() {
        start()
        openYou()
        choose("All messages", "Mentions only")
        // Two settings read "Everyone". Changing the first to "Friends only" leaves a single one,
        // so click("Everyone") below finds exactly one node.
        ui.onAllNodesWithText("Everyone")[0].performClick()
        ui.onNodeWithText("Friends only").performClick()
        waitUntil("friend requests saved") { server.user(1).s("friendRequests") == "friends" }
        // From here on, users.updatePrivacy fails with UNAVAILABLE. Picking "Nobody" therefore
        // shows "Try later", and after the relaunch the setting still reads "Everyone".
        server.handlers["users.updatePrivacy"] = { fail("UNAVAILABLE", "Try later") }
        click("Everyone")
        ui.onNodeWithText("Nobody").performClick()
        waitFor("Try later")
        launch()
        waitFor("general")
        openYou()
        for (text in listOf("Mentions only", "Friends only", "Everyone")) scrollTo(text)
    }

    @Test fun supportOpensTheDirectConversationsAndShowsBothVersions() {
        start()
        openYou()
        click("Refresh Build")
        // The text is matched as a substring built from the stub's server version and this build's
        // VERSION_NAME, so it holds for any app version.
        waitUntil("versions shown") { ui.onAllNodes(hasText("Server 1.0.0-stub · Inori ${BuildConfig.VERSION_NAME}", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        click("DMs and Reports")
        waitFor("@yuzu")
        back()
        waitFor("Account")
    }

    @Test fun swipingTheYouBarRightSwitchesFriendsAndHomeAndLeftRefreshes() {
        start()
        ui.onNodeWithTag("account-bar").performTouchInput { swipeRight() }
        waitFor("@yuzu")
        // The rename is made on the server directly; the wait for "Yuzuki" checks that the left
        // swipe's refresh brings it in.
        server.user(2).put("name", "Yuzuki")
        ui.onNodeWithTag("account-bar").performTouchInput { swipeLeft() }
        waitFor("Yuzuki")
        ui.onNodeWithTag("account-bar").performTouchInput { swipeRight() }
        waitFor("general")
    }
}
