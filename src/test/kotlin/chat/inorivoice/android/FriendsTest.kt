/*
 * Drives the friends features through the app's screens and checks both the UI and the stub
 * server's rows. It covers the friends list reached from the profile, a profile opened from an
 * avatar leading into a direct conversation, the conversation details sheet with its pinned row
 * and a leave action shown only for groups, invite links, and presence. The private helpers are
 * used as a chain. friendsTab must run before a friend conversation can be found in the list,
 * details opens a conversation and then its sheet, and closeSheet undoes both, so each details
 * call is paired with closeSheet before the next one. The second user acts through server.call
 * with user id 2, and the test expects that change to show up in the app.
 */
package chat.inorivoice.android

import android.content.ClipboardManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import chat.inorivoice.stub.ids
import org.junit.Assert.assertEquals
import org.junit.Test

// The friends jobs, run from MainActivity against the stub server; the second user acts through server.call.
class FriendsTest : AppTest() {
    /**
     * Waiting for the invite row confirms the friends list is showing before the caller looks up a
     * conversation in it.
     */
    private fun friendsTab() {
        ui.onNodeWithContentDescription("Switch messages and server").performClick()
        waitFor("Invite a friend")
    }

    private fun details(conversation: String) {
        // The first match is taken because a conversation's name can appear in more than one node,
        // and the page check then confirms the click really opened the chat.
        ui.onAllNodes(hasText(conversation))[0].performClick()
        waitUntil("the conversation open") { model().page == "chat" }
        ui.onNodeWithContentDescription("Members").performClick()
        // The pinned row marks the details sheet as open, and closeSheet later waits for that same
        // row to disappear.
        waitFor("Pinned messages")
    }

    private fun closeSheet() {
        ui.onNodeWithContentDescription("Close sheet").performClick()
        gone("Pinned messages")
        // The sheet is closed first and only then does back leave the chat page, so the next
        // helper starts from the list.
        back()
    }

    @Test fun yourFriendsOpensTheTabOfConversationsAndFriendsWithTheirProfiles() {
        start()
        ui.onNode(hasContentDescription("You") and hasClickAction()).performClick()
        // The profile screen scrolls, so the entry may sit off screen until scrolled to.
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Your friends"))
        ui.onNodeWithText("Your friends").performClick()
        waitFor("@mika")
        ui.onNodeWithText("Yuzu, Mika").performClick()
        // Channel 9 is the group conversation that the leave-group test also uses, and this check
        // reads the model rather than the screen.
        waitUntil("the group open") { model().page == "chat" && model().channel == 9 }
        back()
        waitUntil("back on the tab") { model().page == "channels" }
        ui.onNodeWithText("@mika").performClick()
        waitFor("New here.")
    }

    @Test fun anAvatarOpensTheProfileWhoseMessageActionOpensTheDirectConversation() {
        openGeneral()
        // The first clickable node reading Y is taken as Yuzu's avatar in general, and the bio and
        // status line that follow confirm whose profile opened.
        ui.onAllNodes(hasText("Y") and hasClickAction())[0].performClick()
        waitFor("Here for the music.")
        ui.onNodeWithText("@yuzu · Online").assertExists()
        // Excluding nodes with a set-text action keeps the composer field from matching the
        // Message button.
        ui.onNode(hasText("Message") and !hasSetTextAction()).performClick()
        waitFor("Hey Inori, got a minute?")
        // The direct conversation opens under the friends tab even though it was reached from a
        // server channel.
        assertEquals("friends", model().tab)
    }

    @Test fun thePinnedRowOpensThePinnedSheetAndGroupActionsShowInAGroupOnly() {
        start()
        details("general")
        ui.onNodeWithText("Pinned messages").performClick()
        // Search messages belongs to the details sheet, so its disappearance shows the pinned
        // sheet replaced it.
        gone("Search messages") // the pinned sheet instead of the details
        closeSheet()
        friendsTab()
        details("@yuzu")
        // A direct conversation's sheet offers no leave action, and only the group's sheet does.
        ui.onNodeWithText("Leave group").assertDoesNotExist()
        closeSheet()
        details("Yuzu, Mika")
        ui.onNodeWithText("Leave group").performClick()
        // Both sides must agree: the server's member list for channel 9 drops user 1 and leaves 2
        // and 3, and the app's channel list no longer has channel 9.
        waitUntil("left the group") { server.channels.first { it.id() == 9 }.ids("memberIds") == listOf(2, 3) && model().channels.none { it.id() == 9 } }
    }

    @Test fun anInviteLinkIsCreatedOnTheServersOriginAndCopied() {
        start()
        friendsTab()
        ui.onNodeWithText("Invite a friend").performClick()
        ui.onNodeWithText("Create link").performClick()
        waitFor("Copy link")
        val code = server.invites.single { it.id("inviterId") == 1 }.s("code")
        // The expected link joins the inori.origin system property with the code the server stored
        // for inviter 1, so it checks that the app builds links on the server's origin.
        val link = System.getProperty("inori.origin") + "/?friendInvite=" + code
        ui.onNodeWithText(link).assertExists()
        ui.onNodeWithText("Copy link").performClick()
        var clip = ""
        // The clipboard is read through the running activity, and the captured var carries the
        // text out of the lambda.
        app!!.onActivity { clip = it.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString() }
        assertEquals(link, clip)
    }

    @Test fun presenceIsSetOnTheServerAndAnotherUsersChangeIsPushed() {
        start()
        ui.onNode(hasContentDescription("You") and hasClickAction()).performClick()
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Do not disturb"))
        ui.onNodeWithText("Do not disturb").performClick()
        // Presence is checked on both ends: the server stored dnd, and the app's own copy of user
        // 1 shows it.
        waitUntil("do not disturb kept") { server.user(1).s("status") == "dnd" && model().user(1).s("status") == "dnd" }
        friendsTab()
        server.call(2, "users.setPresence", obj("status" to "offline"))
        // After Yuzu goes offline, exactly two Offline indicators are expected on the friends tab.
        waitUntil("Yuzu's dots offline") { ui.onAllNodes(hasContentDescription("Offline")).fetchSemanticsNodes().size == 2 }
    }
}
