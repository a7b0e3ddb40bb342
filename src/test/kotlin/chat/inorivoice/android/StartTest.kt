package chat.inorivoice.android

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import chat.inorivoice.stub.StubServer
import chat.inorivoice.stub.fail
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The start, sign-in and shell jobs, run from MainActivity against the stub server.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val server = StubServer()
    private var app: ActivityScenario<MainActivity>? = null

    @Before fun startServer() {
        val origin = server.start()
        System.setProperty("inori.origin", origin)
        System.setProperty("inori.downloads", origin)
    }

    @After fun stop() {
        app?.close()
        server.close()
    }

    private fun launch() { app?.close(); app = ActivityScenario.launch(MainActivity::class.java) }

    // Polls in real time: compose's waitUntil moves the looper clock faster than the network replies,
    // which would run the app's own request timeouts out early.
    private fun waitFor(text: String) {
        val end = System.currentTimeMillis() + 20_000
        while (ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed" }
            Thread.sleep(20)
        }
    }

    private fun signIn(identity: String, password: String, invite: String = "") {
        waitFor("Username or email")
        ui.onNodeWithText("Username or email").performTextInput(identity)
        ui.onNodeWithText("Password").performTextInput(password)
        if (invite.isNotEmpty()) ui.onNodeWithText("Invite code (optional)").performTextInput(invite)
        ui.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    @Test fun signInLandsInTheShellWithTheCommunitysChannels() {
        launch()
        signIn(" Inori ", "inori-pass")
        waitFor("general")
        for (text in listOf("Inori Lounge", "Text", "ideas", "Voice", "Lounge", "Inori")) ui.onNodeWithText(text).assertExists()
    }

    @Test fun anInviteCodeJoinsItsCommunityOnSignIn() {
        launch()
        signIn("mika", "mika-pass", " lounge ")
        waitFor("general")
        ui.onNodeWithText("Inori Lounge").assertExists()
    }

    @Test fun aWrongPasswordShowsTheServersMessage() {
        launch()
        signIn("inori", "not-the-password")
        waitFor("Wrong username or password")
        ui.onNodeWithText("Username or email").assertExists()
    }

    @Test fun anEmptyFieldIsRefusedBeforeAnythingIsSent() {
        launch()
        signIn("inori", "")
        // The server would answer "Identity and password are required".
        waitFor("Enter your username and password")
        ui.onNodeWithText("Username or email").assertExists()
    }

    @Test fun aRestartRestoresTheSession() {
        launch()
        signIn("yuzu", "yuzu-pass")
        waitFor("general")
        launch()
        waitFor("general")
        ui.onNodeWithText("Yuzu").assertExists()
        ui.onNodeWithText("Username or email").assertDoesNotExist()
    }

    @Test fun aFailedRestoreOffersRetryAndAnotherAccount() {
        launch()
        signIn("inori", "inori-pass")
        waitFor("general")
        val sync = server.handlers.getValue("communities.sync")
        server.handlers["communities.sync"] = { fail("UNAVAILABLE", "Try later") }
        launch()
        waitFor("Try again")
        server.handlers["communities.sync"] = sync
        ui.onNodeWithText("Try again").performClick()
        waitFor("general")
        server.handlers["communities.sync"] = { fail("UNAVAILABLE", "Try later") }
        launch()
        waitFor("Sign in with another account")
        ui.onNodeWithText("Sign in with another account").performClick()
        waitFor("Username or email")
    }

    @Test fun anExpiredSessionGoesBackToSignIn() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session", Context.MODE_PRIVATE)
            .edit().putString("token", "stale").commit()
        launch()
        waitFor("Session expired, sign in again")
        ui.onNodeWithText("Username or email").assertExists()
    }

    @Test fun tabsSwitchFromTheYouBarAndTheRailAndBackUndoesOneLevel() {
        launch()
        signIn("inori", "inori-pass")
        waitFor("general")
        ui.onNode(hasContentDescription("You") and hasClickAction()).performClick()
        waitFor("Account")
        app!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("general")
        ui.onNodeWithContentDescription("Messages").performClick()
        waitFor("Yuzu")
        ui.onNodeWithContentDescription("Switch messages and server").performClick()
        waitFor("general")
        ui.onNodeWithContentDescription("Notifications").performClick()
        ui.waitForIdle()
        ui.onNodeWithText("general").assertDoesNotExist()
        app!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("general")
    }
}
