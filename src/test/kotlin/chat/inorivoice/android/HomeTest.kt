/*
 * Exercises the home tab through the UI. Long-pressing a server icon or tapping Add server opens
 * the directory. Unread channels are drawn in bold. Switching communities moves the selection, the
 * banner and the channel groups. The channel search also looks inside collapsed groups. Unread
 * state is checked in two places: the model's count, and the font weight of the row's text, which
 * weight reads from the text layout. The launch calls between steps relaunch the app to show that
 * unread counts come back after a restart and that opening a channel clears them there too.
 */
package chat.inorivoice.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// The home tab's jobs (the server rail, the directory, the channel list and its unread rows), run from MainActivity
// against the stub server.
class HomeTest : AppTest() {
    /**
     * The text layout result is fetched through the semantics action, and the method returns the
     * font weight of the style it was laid out with. It returns null when that style sets no
     * weight, and it fails when no node shows the text.
     */
    private fun weight(text: String): FontWeight? {
        val layouts = mutableListOf<TextLayoutResult>()
        ui.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.first().layoutInput.style.fontWeight
    }

    @Test fun aLongPressAndAddServerOpenTheDirectoryWhoseJoinAddsTheCommunity() {
        start()
        // A long press on a server icon opens the directory, where Study Hall is a community the
        // user has not joined yet.
        ui.onNodeWithContentDescription("Night Owls").performTouchInput { longClick() }
        waitFor("Study Hall")
        ui.onNodeWithText("chatter").assertExists()
        ui.onNodeWithText("Join").performClick()
        waitFor("homework")
        // Joining switches the rail to the new community, so its icon is selected and its homework
        // channel shows.
        ui.onNodeWithContentDescription("Study Hall").assertIsSelected()
        ui.onNodeWithContentDescription("Add server").performClick()
        waitFor("Discover servers")
        // The directory reached through Add server then shows no Join button, because the one
        // unjoined community was just joined.
        ui.onNodeWithText("Join").assertDoesNotExist()
    }

    @Test fun anotherChannelsNewMessageMakesItUnreadUntilOpened() {
        openGeneral("yuzu")
        // Both messages are sent as user 1 while general is open, so general stays read and
        // channel 5, announcements, gets one unread.
        server.call(1, "messages.send", obj("channelId" to 1, "content" to "<p>Seen here</p>"))
        server.call(1, "messages.send", obj("channelId" to 5, "content" to "<p>News</p>"))
        waitFor("Seen here")
        waitUntil("announcements unread") { model().unreadCount(5) == 1 }
        back()
        waitFor("announcements")
        // Unread rows are drawn SemiBold and read rows Normal.
        assertEquals(FontWeight.SemiBold, weight("announcements"))
        assertEquals(FontWeight.Normal, weight("general"))
        // After a relaunch the unread count for channel 5 has to be rebuilt once signed in.
        launch()
        waitUntil("the server's count") { model().loggedIn && model().unreadCount(5) == 1 }
        ui.onNodeWithText("announcements").performClick()
        waitFor("News")
        assertEquals(0, model().unreadCount(5))
        // A second relaunch shows that opening the channel cleared the count beyond the app's
        // memory.
        launch()
        waitUntil("sign-in") { model().loggedIn }
        assertEquals(0, model().unreadCount(5))
    }

    @Test fun switchingCommunitiesMovesTheMarkBannerTitleAndTypeGroups() {
        // The second stub community gets a banner from a one-byte stub file, giving the switch
        // below a banner to lay out.
        server.communities[1].put("banner", server.files.add("owls.png", byteArrayOf(1)).row())
        start()
        waitFor("general")
        // The title's top edge before the switch is the baseline for the banner offset check.
        val top = ui.onNodeWithText("Inori Lounge").getBoundsInRoot().top
        ui.onNodeWithContentDescription("Night Owls").performClick()
        waitFor("TEXT CHANNELS")
        ui.onNodeWithContentDescription("Night Owls").assertIsSelected()
        ui.onNodeWithContentDescription("Inori Lounge").assertIsNotSelected()
        // The new title must sit at least 116dp lower, which holds only if the banner is laid out
        // above it.
        assertTrue(ui.onNodeWithText("Night Owls").getBoundsInRoot().top >= top + 116.dp)
        for (text in listOf("chatter", "VOICE CHANNELS", "Night Call")) ui.onNodeWithText(text).assertExists()
        ui.onNodeWithText("general").assertDoesNotExist()
    }

    @Test fun theChannelSearchFiltersCollapsedGroupsTooAndATapExpandsThemAgain() {
        start()
        waitFor("general")
        // Tapping the Text header collapses the text group and hides general.
        ui.onNodeWithText("Text").performClick()
        gone("general")
        ui.onNodeWithText("Find channels").performClick()
        ui.onNodeWithTag("channel-search-input").performTextInput("gen")
        // Searching still finds general inside the collapsed group.
        waitFor("general")
        // Entries that do not match gen are hidden, and so are the headers of the groups with no
        // match.
        for (text in listOf("ideas", "Voice", "Lounge")) ui.onNodeWithText(text).assertDoesNotExist()
        ui.onNodeWithContentDescription("Close search").performClick()
        // Closing the search bar keeps the query, so gen is still shown in the field.
        waitFor("gen")
        ui.onNodeWithContentDescription("Clear search").performClick()
        waitFor("Find channels")
        // Clearing the query brings back the list with the Text group still collapsed, and only
        // another tap on its header shows general again.
        gone("general")
        ui.onNodeWithText("Lounge").assertExists()
        ui.onNodeWithText("Text").performClick()
        waitFor("general")
    }
}
