/*
 * Tests chat behaviour from MainActivity against the stub server. Inori works the screens while
 * yuzu (2) posts, edits and deletes through server.call, so changes pushed by the server show up
 * without user action. Checks are made both on the rendered nodes and on the server's stored
 * messages, using stored and reactors, because messages are stored as HTML such as "<p>text</p>".
 * One test wraps the server's messages.send handler to fake a lost reply.
 */
package chat.inorivoice.android

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextLayoutResult
import chat.inorivoice.stub.fail
import chat.inorivoice.stub.ids
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// The chat jobs, run from MainActivity against the stub server; the second user acts through server.call.
class ChatTest : AppTest() {
    private fun composer() = ui.onNode(hasSetTextAction())

    private fun send(text: String) {
        composer().performTextInput(text)
        // Typed input reaches the model asynchronously, so the send waits until the model's
        // composer ends with the text.
        waitUntil("the composer holding \"$text\"") { model().composer.endsWith(text) }
        sendButton()
    }

    /**
     * Reads the server's reactions on message 4, "Count me in" in general. Returns the user ids
     * for the emoji, or an empty list when nobody has used it.
     */
    private fun reactors(emoji: String) =
        rows(server.messages.messages.first { it.id() == 4 }.optJSONArray("reactions")).find { it.s("emoji") == emoji }?.ids("userIds").orEmpty()

    @Test fun aChannelOpensAtItsNewestMessagesAndLoadsEarlierPagesWhereAnEditMeanwhileShows() {
        // 55 extra notes are added, so general holds more than the first page, and message 1 is
        // only reached by loading earlier messages.
        repeat(55) { server.call(2, "messages.send", obj("channelId" to 1, "content" to "<p>Note $it</p>")) }
        start()
        ui.onNodeWithText("general").performClick()
        waitFor("Note 54")
        // An edit of a message not loaded yet is not shown at the bottom as a new one.
        server.call(2, "messages.edit", obj("messageId" to 1, "content" to "<p>Welcome, edited</p>"))
        server.call(2, "messages.send", obj("channelId" to 1, "content" to "<p>Note 55</p>"))
        waitFor("Note 55")
        // The edit does not pull message 1 into the loaded list.
        assertTrue(model().messages.none { it.id() == 1 })
        // Scrolls the message list to index 0, where the "Load earlier messages" button sits.
        ui.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Note 55"))).performScrollToIndex(0)
        ui.onNodeWithText("Load earlier messages").performClick()
        waitFor("Welcome, edited")
        ui.onNodeWithText("Welcome to general").assertExists()
    }

    @Test fun anAuthorsNameIsDrawnInItsRolesColour() {
        openGeneral("yuzu")
        // Reads each node's text colour through its text layout result, searching the unmerged
        // tree. A colour counts as red when its red channel is above 0.6 and its green channel is
        // below 0.3.
        fun red(name: String) = ui.onAllNodes(hasText(name), true).fetchSemanticsNodes().map { node ->
            mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0].layoutInput.style.color
        }.any { it.red > .6f && it.green < .3f }
        // inori holds the seed's Admin role (#E11D48); yuzu only the uncoloured Member role.
        assertTrue(red("Inori"))
        assertFalse(red("Yuzu"))
    }

    @Test fun oneSendersMessagesWithinMinutesShareAHeaderAndDaysAreSeparated() {
        openGeneral()
        fun time(at: Long) = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date(at))
        fun day(at: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(at))
        // The same sender's messages 120 000 ms (2 minutes) apart share one header, so the second
        // time is absent. The message 300 000 ms (5 minutes) after the first gets its own header.
        ui.onNodeWithText(time(1740906000000)).assertExists()
        ui.onNodeWithText(time(1740906120000)).assertDoesNotExist()
        ui.onNodeWithText(time(1740906300000)).assertExists()
        // Each of the two days has its own separator.
        for (at in listOf(1740744000000, 1740906000000)) ui.onNodeWithText(day(at)).assertExists()
    }

    @Test fun theComposerSendsTextWithAPickedMentionAsASpan() {
        openGeneral()
        composer().performTextInput("Hi @yu")
        waitFor("@yuzu")
        ui.onNodeWithText("@yuzu").performClick()
        // Picking the suggestion replaces "@yu" with the display name followed by a space.
        waitUntil("the mention") { model().composer == "Hi @Yuzu " }
        sendButton()
        waitFor("Hi @Yuzu")
        // The mention is stored as a span that carries yuzu's user id, 2.
        assertEquals(1, stored("<p>Hi <span data-type=\"mention\" data-user-id=\"2\" class=\"mention\">@Yuzu</span></p>").size)
    }

    @Test fun aFailedSendTriedAgainPostsOnce() {
        val handler = server.handlers.getValue("messages.send")
        val ids = mutableListOf<String>()
        // Every client id is recorded. The first call is handled for real and then reported as
        // failed, so the message is stored while the app sees an error.
        server.handlers["messages.send"] = { call -> ids += call.input.s("clientMessageId"); handler(call).also { if (ids.size == 1) fail("UNAVAILABLE", "The reply was lost") } }
        openGeneral()
        send("Only once")
        // The failed message stays in the list so it can be sent again.
        waitUntil("the first try failing") { ids.size == 1 && model().messages.any { it.s("content") == "<p>Only once</p>" } }
        sendButton()
        waitUntil("the second try") { ids.size == 2 && model().composer.isEmpty() }
        // Both tries carry the same clientMessageId, and the server keeps only one copy.
        assertEquals(ids[0], ids[1])
        assertEquals(1, stored("<p>Only once</p>").size)
    }

    @Test fun whereTheChannelRefusesSendingTheReasonShowsInsteadOfTheComposer() {
        start("yuzu")
        ui.onNodeWithText("announcements").performClick()
        waitFor("Welcome to announcements")
        waitFor("You can't send messages in this channel")
        // In this channel yuzu gets no text field at all.
        ui.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test fun anotherUsersNewEditedAndDeletedMessagesShowWithoutAReload() {
        openGeneral()
        val row = server.call(2, "messages.send", obj("channelId" to 1, "content" to "<p>Fresh news</p>")) as JSONObject
        waitFor("Fresh news")
        server.call(2, "messages.edit", obj("messageId" to row.id(), "content" to "<p>Edited news</p>"))
        waitFor("Edited news")
        server.call(2, "messages.delete", obj("messageId" to row.id()))
        gone("Edited news")
    }

    @Test fun aSwipeRepliesAndAMessageIsEditedDeletedAndCopied() {
        openGeneral()
        sheet("Count me in", "Copy")
        var clip = ""
        // The clipboard is read on the main thread.
        app!!.onActivity { clip = it.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString() }
        assertEquals("Count me in", clip)
        // Swiping left on a message starts a reply to it.
        ui.onNodeWithText("Count me in").performTouchInput { swipeLeft() }
        waitFor("Replying to Yuzu")
        send("Great")
        waitFor("\u21b3 Count me in")
        // Message 4 is "Count me in", the message replied to.
        assertEquals(4, stored("<p>Great</p>").single().id("replyToId"))
        sheet("Great", "Edit")
        waitFor("Editing message")
        composer().performTextReplacement("Great, see you")
        waitUntil("the edited text") { model().composer == "Great, see you" }
        sendButton()
        waitUntil("the edit saved") { model().composer.isEmpty() && stored("<p>Great, see you</p>").size == 1 }
        waitFor("Great, see you")
        sheet("Great, see you", "Delete message")
        waitFor("Delete")
        // The confirm button is picked by its exact text together with a click action.
        ui.onNode(hasText("Delete") and hasClickAction()).performClick()
        waitUntil("the message deleted") { stored("<p>Great, see you</p>").isEmpty() && ui.onAllNodes(hasText("Great, see you")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun quickReactionsReactThumbsUpAndAnEmojiSheetGlyphToggleReactionsOnTheServer() {
        openGeneral()
        ui.onNodeWithText("Count me in").performTouchInput { longClick() }
        // The long press opens the quick reactions directly, with no sheet action needed.
        ui.onNodeWithContentDescription("React 🎉").performClick()
        waitUntil("🎉 on the server") { reactors("🎉") == listOf(1) }
        sheet("Count me in", "React 👍")
        waitUntil("👍 on the server") { reactors("👍") == listOf(1) }
        // Picking the same reaction a second time removes it.
        sheet("Count me in", "React 👍")
        waitUntil("👍 off again") { reactors("👍").isEmpty() }
        sheet("Count me in", "More reactions")
        waitFor("Emoji")
        ui.onNodeWithContentDescription("🎸 guitar").performClick()
        waitUntil("🎸 on the server") { reactors("🎸") == listOf(1) }
    }

    @Test fun aTranslationShowsUnderItsMessage() {
        openGeneral()
        sheet("Count me in", "Translate to English")
        waitFor("[en] Count me in")
    }

    @Test fun repliesShowTheThreadAndCloseLeavesIt() {
        openGeneral()
        ui.onNodeWithText("1 replies").performClick()
        waitFor("I can do 8pm")
        ui.onNodeWithText("Thread").assertExists()
        ui.onNodeWithText("Close").performClick()
        waitFor("Welcome to general")
        ui.onNodeWithText("I can do 8pm").assertDoesNotExist()
    }
}
