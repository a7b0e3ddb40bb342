/*
 * Exercises threads, forum posts, message search, drafts and pins from MainActivity against the
 * stub server. Most tests act as user 1 in the UI. They reach server state through server.call or
 * the stub's stores, and through model() for the app side. The draft tests follow one path: typed
 * text lands in the model's composer, is saved to the server per channel and thread root, and
 * comes back when the same place is reopened. The queue test calls the cloud object directly to
 * fix how local edits are merged and sent against a base revision.
 */
package chat.inorivoice.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import chat.inorivoice.stub.ids
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

// Threads, forum posts, message search, drafts and pins, run from MainActivity against the stub server.
class ThreadsTest : AppTest() {
    /**
     * The message composer is the text field other than the forum post's Title field.
     */
    private fun composer() = ui.onNode(hasSetTextAction() and !hasText("Title"))

    /**
     * Waits for the text before clicking it, because the finder fails at once if the node is not
     * there yet.
     */
    private fun click(text: String) { waitFor(text); ui.onNodeWithText(text).performClick() }

    /**
     * Reads user 1's drafts as userData.get returns them and picks the one for this channel and
     * thread root, where root 0 is the channel itself.
     */
    private fun draft(channel: Int, root: Int) = jo(server.call(1, "userData.get")).rows("drafts").find { it.id("channelId") == channel && it.id("parentMessageId") == root }

    @Test fun aReplyInAThreadGoesIntoItAndTheControlsFollowArchiveAndLockIt() {
        openGeneral()
        // Message 3 in general has one reply, so this opens its thread.
        click("1 replies")
        waitFor("I can do 8pm")
        composer().performTextInput("See you at 8")
        waitUntil("the reply typed") { model().composer == "See you at 8" }
        sendButton()
        waitUntil("the reply sent") { model().composer.isEmpty() && stored("<p>See you at 8</p>").size == 1 }
        waitFor("See you at 8")
        // The reply is stored under thread root 3.
        assertEquals(3, stored("<p>See you at 8</p>").single().id("parentMessageId"))
        click("Follow")
        waitFor("Unfollow")
        click("Archive")
        waitFor("Thread is archived")
        click("Lock")
        waitFor("Thread is locked")
        waitFor("Unlock")
        waitFor("Reopen")
        // Only user 1 follows thread 3 after the Follow click.
        assertEquals(listOf(1), server.threads.state(3).ids("followerIds"))
    }

    @Test fun aThreadChangeNamesTheRevisionItSawSoAStaleOneIsRefusedAndTheStateReloaded() {
        openGeneral("yuzu")
        sheet("Count me in", "Open thread")
        waitFor("Archive")
        // As yuzu, the thread offers Archive but no Lock.
        ui.onNodeWithText("Lock").assertDoesNotExist()
        // User 1 locks thread 4 at revision 0 first, so the open page still holds the old revision
        // when Archive is clicked.
        server.call(1, "threads.updateState", obj("messageId" to 4, "locked" to true, "expectedRevision" to 0))
        ui.onNodeWithText("Archive").performClick()
        waitFor("The thread was changed meanwhile")
        waitFor("Thread is locked")
        // After the refusal the page reloads and shows the locked state, and Archive is disabled.
        ui.onNodeWithText("Archive").assertIsNotEnabled()
        // The refused change left the thread unarchived.
        assertEquals(false, server.threads.state(4).optBoolean("archived"))
    }

    @Test fun aForumListsItsPostsAndANewPostKeepsItsTitleAsADraftAndOpensAsAThread() {
        start()
        click("ideas")
        waitFor("A music night")
        ui.onNodeWithText("Yuzu · 1 replies").assertExists()
        // A long post shows in the forum list cut to its first 48 characters.
        ui.onNodeWithText("Pinned rules for the lounge, so newcomers find them before anything else.".take(48)).assertExists()
        click("New post")
        ui.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Game night")
        composer().performTextInput("Board games on Saturday")
        waitUntil("the post typed") { model().composer == "Board games on Saturday" && model().postTitle == "Game night" }
        // Leaving the forum and coming back must restore both the title and the body from the
        // draft.
        back()
        click("ideas")
        waitUntil("the post's draft back") { model().composer == "Board games on Saturday" && model().postTitle == "Game night" }
        sendButton()
        // The post is stored with its title as forumTitle, and the title field is emptied once the
        // post is sent.
        waitUntil("the post sent") { stored("<p>Board games on Saturday</p>").singleOrNull()?.s("forumTitle") == "Game night" && model().postTitle.isEmpty() }
        click("Game night")
        waitFor("Thread")
        waitFor("Follow")
    }

    @Test fun aSearchResultOpensInItsThreadMarkedLoadingEarlierPagesUntilItShows() {
        // The reply found is then more than a page back in its thread.
        repeat(60) { server.call(1, "messages.send", obj("channelId" to 1, "parentMessageId" to 3, "content" to "<p>Later $it</p>")) }
        openGeneral()
        ui.onNodeWithContentDescription("Search messages").performClick()
        // 8PM finds the reply written as 8pm, so the search ignores case.
        ui.onNode(hasSetTextAction() and hasText("Search")).performTextInput("8PM")
        click("I can do 8pm")
        // messageJumpId 5 is the found reply, which the thread loads earlier pages to reach.
        waitUntil("the reply's thread open") { model().thread?.id() == 3 && model().messageJumpId == 5 }
        waitFor("I can do 8pm")
        waitFor("Thread")
    }

    @Test fun draftsStayWhenLeavingComeFromAnotherDeviceAndClearOnceSent() {
        // A draft saved at revision 0 before start arrives the way one from another device would.
        server.call(1, "userData.saveDraft", obj("channelId" to 1, "parentMessageId" to 0, "content" to "<p>From the laptop</p>", "expectedRevision" to 0))
        openGeneral()
        waitFor("From the laptop")
        click("1 replies")
        waitFor("I can do 8pm")
        composer().performTextInput("Thread note")
        waitUntil("the note typed") { model().composer == "Thread note" }
        back()
        waitFor("Welcome to general")
        waitUntil("the channel's draft back") { model().composer == "From the laptop" }
        // Leaving the thread saved its draft under root 3, while the channel's draft came back in
        // the composer.
        waitUntil("the thread's draft saved") { draft(1, 3)?.s("content") == "<p>Thread note</p>" }
        click("1 replies")
        waitUntil("the thread's draft back") { model().composer == "Thread note" }
        back()
        waitFor("Welcome to general")
        waitUntil("the channel's draft again") { model().composer == "From the laptop" }
        sendButton()
        // Sending clears the channel's draft on the server to empty content, and the draft row is
        // kept.
        waitUntil("the sent draft cleared") { model().composer.isEmpty() && stored("<p>From the laptop</p>").size == 1 && draft(1, 0)?.s("content") == "" }
    }

    @Test fun queuedEditsGoUpAsOneSaveOnTheirBaseRevisionAndAStaleOneStaysBlocked() {
        val saves = mutableListOf<String>()
        val save = server.handlers.getValue("userData.saveDraft")
        // Wraps the real handler so each save is logged as content@expectedRevision before being
        // passed on.
        server.handlers["userData.saveDraft"] = { call -> saves += call.input.s("content") + "@" + call.input.optInt("expectedRevision"); save(call) }
        start()
        val cloud = model().cloud
        runBlocking {
            // Two quick edits go up as one save of the latest, ab, on base revision 0.
            cloud.queue(1, 0, "<p>a</p>", ""); cloud.queue(1, 0, "<p>ab</p>", ""); cloud.flush()
            // Queueing unchanged content sends nothing, so the log gains no second ab entry.
            cloud.queue(1, 0, "<p>ab</p>", ""); cloud.flush()
        }
        // Another device moves the draft on from revision 1 to 2.
        server.call(1, "userData.saveDraft", obj("channelId" to 1, "content" to "<p>elsewhere</p>", "expectedRevision" to 1))
        // abc still goes up on base 1 and is refused. abcd is then held back without a save and
        // kept as the single conflict.
        runBlocking { cloud.queue(1, 0, "<p>abc</p>", ""); cloud.flush(); cloud.queue(1, 0, "<p>abcd</p>", ""); cloud.flush() }
        assertEquals(listOf("<p>ab</p>@0", "<p>elsewhere</p>@1", "<p>abc</p>@1"), saves)
        assertEquals(listOf("<p>abcd</p>"), cloud.conflicts().map { it.s("content") })
    }

    @Test fun togglePinPinsAndUnpinsAndThePinnedSheetListsThemLeavingTheChat() {
        start()
        ui.onNodeWithContentDescription("Messages").performClick()
        // The direct conversation's row, above Yuzu's row among the friends.
        waitFor("Yuzu")
        // The first match is the direct conversation's row.
        ui.onAllNodes(hasText("Yuzu"))[0].performClick()
        waitFor("Hey Inori, got a minute?")
        // Reads whether message 6 is pinned in the server's message store.
        fun pinned() = server.messages.messages.first { it.id() == 6 }.optBoolean("pinned")
        sheet("Hey Inori, got a minute?", "Toggle pin")
        waitUntil("pinned") { pinned() }
        sheet("Hey Inori, got a minute?", "Toggle pin")
        waitUntil("unpinned") { !pinned() }
        sheet("Hey Inori, got a minute?", "Toggle pin")
        waitUntil("pinned again") { pinned() }
        ui.onNodeWithContentDescription("Members").performClick()
        click("Pinned messages")
        // Two matches: the message in the chat and its row in the pinned sheet.
        waitUntil("the pinned sheet listing it") { ui.onAllNodes(hasText("Hey Inori, got a minute?")).fetchSemanticsNodes().size == 2 }
        // Opening the sheet leaves the chat's messages as they were, with only message 6.
        assertEquals(listOf(6), model().messages.map { it.id() })
    }
}
