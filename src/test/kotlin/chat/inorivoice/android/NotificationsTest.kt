/*
 * Checks system notifications and the in-app inbox while signed in as user 1, with user 2 sending
 * messages through yuzuSays. posted idles the main looper before reading the shadow manager's
 * list, so alert and waitForAlert see everything the app has posted so far. opened and badge poll
 * the model and the account bar. The tests cover when an alert is posted or silenced, where
 * tapping one leads both from a closed app and a running one, paging through the inbox, and the
 * unread badge count.
 */
package chat.inorivoice.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

// The notification jobs, run from MainActivity against the stub server as inori; yuzu writes through server.call.
class NotificationsTest : AppTest() {
    /**
     * Read through its shadow to list what the app posted.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)

    /**
     * Granted before each test so the app is allowed to post notifications.
     */
    @Before fun allowNotifications() = allow(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Channel 1 is general in the home tab and channel 4 the direct conversation in the friends
     * tab, and any extra pairs such as replyToId are added to the message params.
     */
    private fun yuzuSays(channel: Int, content: String, vararg more: Pair<String, Any?>) =
        server.call(2, "messages.send", obj("channelId" to channel, "content" to "<p>$content</p>", *more))

    private fun posted(): List<Notification> { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(manager).allNotifications }

    private fun opened(tab: String, channel: Int) = waitUntil("channel $channel open in $tab") {
        model().let { it.tab == tab && it.page == "chat" && it.channel == channel }
    }

    /**
     * Throws when no notification has that body text, which waitForAlert turns into retrying.
     */
    private fun alert(text: String) = posted().first { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() == text }

    private fun waitForAlert(text: String) = waitUntil("an alert \"$text\"") { runCatching { alert(text) }.isSuccess }

    private fun badge(count: String) = waitUntil("the badge at $count") {
        ui.onAllNodes(hasText(count) and hasAnyAncestor(hasTestTag("account-bar"))).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun aMessageForTheUserAlertsUnlessItsConversationIsOpenInTheForeground() {
        openGeneral()
        yuzuSays(1, "Seen here")
        yuzuSays(4, "Got a minute?")
        waitForAlert("Got a minute?")
        // General is open in the foreground, so only the direct message posts an alert.
        assertEquals(1, posted().size)
        val direct = alert("Got a minute?")
        assertEquals("Yuzu", direct.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The alert's channel plays the app's own raw sound resource.
        assertEquals(Uri.parse("android.resource://chat.inorivoice.android/raw/message_received"), manager.getNotificationChannel(direct.channelId).sound)
        // Do not disturb, set on another device, comes with the account's refresh: alerts go out silent.
        server.user(1).put("status", "dnd")
        // The app picks up dnd only when it refreshes the account.
        model().refreshAccount()
        waitUntil("do not disturb") { model().user(1).s("status") == "dnd" }
        yuzuSays(4, "Quietly")
        waitForAlert("Quietly")
        // Under dnd the alert still posts, but in the silent group.
        assertEquals(NotificationCompat.GROUP_KEY_SILENT, alert("Quietly").group)
        // In the background the open conversation alerts too.
        app!!.moveToState(Lifecycle.State.CREATED)
        yuzuSays(1, "Back soon")
        waitForAlert("Back soon")
    }

    @Test fun tappingAnAlertOpensItsConversationInTheRightTab() {
        start()
        // Copies the intent saved in the alert's PendingIntent, which is what tapping the alert
        // would send.
        fun tap(text: String): Intent { waitForAlert(text); return Intent(shadowOf(alert(text).contentIntent).savedIntent) }
        yuzuSays(4, "Over here")
        // Tapped while the app is closed: it starts, restores the session and opens the conversation.
        val direct = tap("Over here")
        app!!.close()
        // Launching a new scenario with that intent is a cold start from the tap.
        app = ActivityScenario.launch(direct)
        opened("friends", 4)
        // Tapped while it runs: the channel opens in its tab, and the extra handled goes.
        yuzuSays(1, "Over there")
        val general = tap("Over there")
        app!!.onActivity {
            // The intent is delivered as a new intent to the running activity, and the activity's
            // intent must no longer hold the messageChannel extra afterwards.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, general)
            assertFalse(it.intent.hasExtra("messageChannel"))
        }
        opened("home", 1)
    }

    @Test fun theNotificationsTabPagesTheInboxAndATapOpensTheMessage() {
        // 21 notes are sent so that the oldest, Note 0, is reached only through Earlier
        // notifications.
        repeat(21) { yuzuSays(4, "Note $it") }
        start()
        ui.onNodeWithContentDescription("Notifications").performClick()
        waitFor("Note 20")
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Earlier notifications"))
        ui.onNodeWithText("Earlier notifications").performClick()
        waitFor("Note 0")
        ui.onNodeWithText("Note 0").performClick()
        val message = server.messages.messages.first { it.s("content") == "<p>Note 0</p>" }.id()
        // Opening from the inbox lands in the friends tab on channel 4 and jumps to that exact
        // message.
        waitUntil("the message open") { model().let { it.tab == "friends" && it.channel == 4 && it.messageJumpId == message } }
        // Opening a notification's message marks that notification read on the server.
        assertTrue(server.notifications.notifications.first { it.id("messageId") == message }.optBoolean("read"))
    }

    @Test fun theBadgeCountsTheUnreadNotifications() {
        yuzuSays(4, "Before you came")
        start()
        // The direct message sent before sign-in counts as one.
        badge("1")
        // A mention of user 1 and a reply each add a notification, which takes the badge to 3.
        yuzuSays(1, """Hi <span data-type="mention" data-user-id="1" class="mention">@Inori</span>""")
        yuzuSays(1, "Sure", "replyToId" to 2)
        badge("3")
        ui.onNodeWithContentDescription("Notifications").performClick()
        waitFor("Before you came")
        ui.onNodeWithText("Before you came").performClick()
        waitUntil("the message open") { model().page == "chat" }
        back()
        // Opening one notification's message lowers the count by one.
        badge("2")
    }
}
