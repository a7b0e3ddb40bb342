/*
 * Covers the way from launch to the shell: signing in, joining by invite code, refusing bad or
 * empty input, restoring a saved session on restart, and tab navigation afterwards. Tests call
 * launch, then the shared signIn helper, and wait for the general channel as proof that the shell
 * is reached. Failures are forced by swapping a stub server handler, and the saved handler is put
 * back before the test goes on.
 */
package chat.inorivoice.android

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import chat.inorivoice.stub.fail
import org.junit.Test

// The start, sign-in and shell jobs, run from MainActivity against the stub server.
class StartTest : AppTest() {
    @Test fun signInLandsInTheShellWithTheCommunitysChannels() {
        launch()
        // The name is padded with spaces and typed in another case, yet sign-in succeeds.
        signIn(" Inori ", "inori-pass")
        waitFor("general")
        for (text in listOf("Inori Lounge", "Text", "ideas", "Voice", "Lounge", "Inori")) ui.onNodeWithText(text).assertExists()
    }

    @Test fun anInviteCodeJoinsItsCommunityOnSignIn() {
        launch()
        // The invite code is padded with spaces as well, and it still joins Inori Lounge.
        signIn("mika", "mika-pass", " lounge ")
        waitFor("general")
        ui.onNodeWithText("Inori Lounge").assertExists()
    }

    @Test fun aWrongPasswordShowsTheServersMessage() {
        launch()
        signIn("inori", "not-the-password")
        waitFor("Wrong username or password")
        // The sign-in form stays open after the error.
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
        // The second launch starts with the session saved by the first, so no form appears.
        launch()
        waitFor("general")
        ui.onNodeWithText("Yuzu").assertExists()
        ui.onNodeWithText("Username or email").assertDoesNotExist()
    }

    @Test fun aFailedRestoreOffersRetryAndAnotherAccount() {
        launch()
        signIn("inori", "inori-pass")
        waitFor("general")
        // The real sync handler is kept so it can be restored for the retry.
        val sync = server.handlers.getValue("communities.sync")
        server.handlers["communities.sync"] = { fail("UNAVAILABLE", "Try later") }
        // With sync failing, restoring the session at launch stops on an error that offers a
        // retry.
        launch()
        waitFor("Try again")
        server.handlers["communities.sync"] = sync
        ui.onNodeWithText("Try again").performClick()
        waitFor("general")
        // The next failed restore is used to reach the other way out, leaving the session for a
        // fresh sign-in.
        server.handlers["communities.sync"] = { fail("UNAVAILABLE", "Try later") }
        launch()
        waitFor("Sign in with another account")
        ui.onNodeWithText("Sign in with another account").performClick()
        waitFor("Username or email")
    }

    @Test fun anExpiredSessionGoesBackToSignIn() {
        // An unknown token is written where the app keeps its session, so launch tries to restore
        // with it and is refused.
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("token", "stale").commit()
        launch()
        waitFor("Session expired, sign in again")
        ui.onNodeWithText("Username or email").assertExists()
    }

    @Test fun tabsSwitchFromTheYouBarAndTheRailAndBackUndoesOneLevel() {
        launch()
        signIn("inori", "inori-pass")
        waitFor("general")
        // A plain click on You switches to the Account tab, unlike the long press that opens the
        // settings hub.
        ui.onNode(hasContentDescription("You") and hasClickAction()).performClick()
        waitFor("Account")
        back()
        waitFor("general")
        ui.onNodeWithContentDescription("Messages").performClick()
        waitFor("Yuzu")
        // This rail button switches between the messages list and the server's channels.
        ui.onNodeWithContentDescription("Switch messages and server").performClick()
        waitFor("general")
        ui.onNodeWithContentDescription("Notifications").performClick()
        // There is no text to wait for before an absence check, so the test waits for the UI to
        // settle.
        ui.waitForIdle()
        ui.onNodeWithText("general").assertDoesNotExist()
        // Back undoes the Notifications switch and returns to the channels.
        back()
        waitFor("general")
    }
}
