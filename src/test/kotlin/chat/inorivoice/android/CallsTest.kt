/*
 * Tests one-to-one and group calls. Inori drives the UI while yuzu (2) and mika (3) act through
 * server.call. Before each test, notifications are allowed and every MediaPlayer that gets created
 * is recorded, so the ring's state and volume can be read. ring and callNotification idle the main
 * looper first, so work posted from other threads has landed before they look. The tests cover the
 * microphone request, the outgoing and incoming ring volumes, the notification shown while in the
 * background, answering, declining, hanging up and group call names.
 */
package chat.inorivoice.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

// The private call jobs, run from MainActivity against the stub server as inori; yuzu (2) acts through server.call.
class CallsTest : AppTest() {
    private val manager get() = context.getSystemService(NotificationManager::class.java)
    /**
     * Filled by the create listener and read while polling. A copy-on-write list lets appends and
     * reads overlap without locking.
     */
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>()

    @Before fun listen() {
        allow(POST_NOTIFICATIONS)
        // Every media source gets default info, so the shadow players can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The ring's volume while it plays, null while silent. */
    private fun ring(): Float? { idle(); return players.lastOrNull()?.takeIf { it.state == ShadowMediaPlayer.State.STARTED }?.leftVolume }

    private fun callNotification(): Notification? { idle(); return shadowOf(manager).getNotification(812) }

    /** Who is in the conversation's room, as yuzu sees it. */
    private fun room(channel: Int): JSONObject? = (server.call(2, "voice.rooms") as JSONObject).optJSONObject("$channel")?.optJSONObject("users")

    /**
     * Yuzu starts a call in channel 4 by default, and the call's id is returned for later accept
     * or end calls.
     */
    private fun yuzuCalls(channel: Int = 4) = (server.call(2, "calls.start", obj("channelId" to channel)) as JSONObject).s("id")

    /** Signs in as inori with the microphone allowed. */
    private fun startWithVoice() {
        start()
        allow(RECORD_AUDIO)
    }

    private fun openYuzu() {
        ui.onNodeWithContentDescription("Messages").performClick()
        waitFor("Yuzu")
        ui.onAllNodes(hasText("Yuzu"))[0].performClick() // the conversation's row, above Yuzu's among the friends
        waitFor("Hey Inori, got a minute?")
    }

    private fun click(text: String) { waitFor(text); ui.onNodeWithText(text).performClick() }

    @Test fun theCallButtonAsksForTheMicrophoneThenCallsWithTheQuieterRing() {
        start()
        openYuzu()
        ui.onNodeWithContentDescription("Voice call").performClick()
        // The first press, made without the permission, only asks for RECORD_AUDIO.
        assertEquals(listOf(RECORD_AUDIO), asked())
        allow(RECORD_AUDIO)
        ui.onNodeWithContentDescription("Voice call").performClick()
        waitFor("Calling…")
        waitUntil("the quiet ring") { ring() == 0.15f }
        // The callee is yuzu, user 2.
        assertEquals(2, model().privateCall!!.id("calleeId"))
    }

    @Test fun anIncomingCallNotifiesInTheBackgroundThenShowsRingingLoudAndAnswers() {
        startWithVoice()
        // Moving to CREATED puts the activity in the background, so the incoming call has to
        // arrive as a notification.
        app!!.moveToState(Lifecycle.State.CREATED)
        yuzuCalls()
        waitUntil("the call notification") { callNotification() != null }
        assertEquals("Yuzu", callNotification()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        app!!.moveToState(Lifecycle.State.RESUMED)
        waitFor("Incoming voice call")
        waitUntil("the loud ring") { ring() == 0.4f }
        click("Answer")
        voiceServiceStarts()
        // Answering must put inori (1) in room 4, stop the ring and remove the notification.
        waitUntil("answered") { model().voiceChannel == 4 && room(4)?.has("1") == true && ring() == null && callNotification() == null }
    }

    @Test fun whenTheCalleeAnswersTheCallerJoinsTooTheTimerRunsAndMuteWorks() {
        startWithVoice()
        openYuzu()
        ui.onNodeWithContentDescription("Voice call").performClick()
        waitFor("Calling…")
        // Yuzu accepts on the server side, using the call id taken from inori's model.
        server.call(2, "calls.accept", obj("callId" to model().privateCall!!.s("id")))
        voiceServiceStarts()
        server.call(2, "voice.join", obj("channelId" to 4))
        waitUntil("both in the room") { model().voiceChannel == 4 && room(4)?.let { it.has("1") && it.has("2") } == true && ring() == null }
        // The substring "00:0" matches the timer during its first ten seconds, for example 00:03.
        waitUntil("the timer") { ui.onAllNodes(hasText("00:0", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("Microphone").performClick()
        // Muting must show in both the model flag and the disabled audio track.
        waitUntil("muted") { model().muted && model().voice.track?.enabled() == false }
    }

    @Test fun declineAndHangUpEndTheCallForBothSidesAndLeaveVoice() {
        startWithVoice()
        val declined = yuzuCalls()
        click("Decline")
        waitUntil("declined") { model().privateCall == null && ring() == null }
        // Declining also ends the call on the server, not just on inori's screen.
        waitUntil("ended for yuzu") { server.calls.calls.getValue(declined).ended }
        val call = yuzuCalls()
        click("Answer")
        voiceServiceStarts()
        waitUntil("answered") { model().voiceChannel == 4 }
        server.call(2, "calls.end", obj("callId" to call))
        // room(4) is null once nobody is left in the conversation's room.
        waitUntil("hung up") { model().privateCall == null && model().voiceChannel == 0 && room(4) == null }
        ui.onNodeWithText("Hang up").assertDoesNotExist()
    }

    @Test fun aGroupCallShowsTheGroupAndItsParticipantsAndCallsEachByName() {
        startWithVoice()
        val call = yuzuCalls(9)
        waitFor("Incoming voice call")
        waitFor("Inori, Yuzu, Mika")
        waitFor("Inori · Yuzu · Mika")
        click("Decline")
        // In a group call a decline only adds inori (1) to left, and the call goes on for the
        // others.
        waitUntil("declined") { model().privateCall == null && 1 in server.calls.calls.getValue(call).left }
        // Mika (3) can still accept after the decline, and the reply names mika as the callee.
        assertEquals(3, (server.call(3, "calls.accept", obj("callId" to call)) as JSONObject).id("calleeId"))
        ui.onNodeWithContentDescription("Messages").performClick()
        click("Yuzu, Mika")
        ui.onNodeWithContentDescription("Members").performClick()
        waitFor("Leave group")
        // Several "Voice call" buttons are on screen; the last one is the one pressed here.
        ui.onAllNodes(hasContentDescription("Voice call")).onLast().performClick()
        waitFor("Calling…")
        waitFor("Inori, Yuzu, Mika")
    }
}
