/*
 * Covers joining and using a voice room from MainActivity, with yuzu acting through server.call
 * and inori in the UI. The helpers count Compose nodes by text, by the Speaking description or by
 * test tag, and room reads the Lounge's users as the server holds them. Tests change server state,
 * then poll the UI and the model until both agree. Device behaviour is set up through Robolectric
 * shadows for permissions and audio routing, and through the webrtc and mediasoup camera and
 * transport classes the tests use.
 */
package chat.inorivoice.android

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.ActivityInfo
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.garvitia.mediasoup.Transport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.webrtc.Camera2Enumerator

// The voice jobs, run from MainActivity against the stub server, with yuzu (user 2) acting through server.call.
class VoiceTest : AppTest() {
    /**
     * Counts every node whose text matches this one.
     */
    private fun count(text: String) = ui.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    private fun speaking() = ui.onAllNodes(hasContentDescription("Speaking")).fetchSemanticsNodes().size
    /**
     * True once any node carries this test tag.
     */
    private fun tagged(tag: String) = ui.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /** The Lounge room (channel 3) as the server holds it, seen by yuzu. */
    private fun room(): JSONObject? = (server.call(2, "voice.rooms") as JSONObject).optJSONObject("3")?.optJSONObject("users")

    @Test fun aVoiceRowShowsWhoIsInItFromSignInAndLive() {
        // Yuzu is in the Lounge before inori signs in, so the row must show it from the first
        // sync.
        server.call(2, "voice.join", obj("channelId" to 3))
        start("inori")
        waitFor("Yuzu")
        waitFor("In voice")
        // Yuzu's screen share shows in the row as it happens.
        server.call(2, "voice.produce", obj("kind" to "screen"))
        waitFor("Sharing screen")
        server.call(2, "voice.leave")
        waitUntil("the row empties") { count("Yuzu") == 0 }
    }

    @Test fun joiningAsksForTheMicrophoneShowsWhoIsThereAndJoinsMuted() {
        server.call(2, "voice.join", obj("channelId" to 3))
        start("inori")
        waitFor("Yuzu")
        ui.onNodeWithText("Lounge").performClick()
        waitFor("Join")
        assertEquals(2, count("Y")) // Yuzu's avatar in the row and in the sheet
        // Join muted is turned on before Join is pressed.
        ui.onNodeWithContentDescription("Join muted").performClick()
        ui.onNodeWithText("Join").performClick()
        // The first Join only asks for the microphone, and joining waits until allow grants it.
        waitFor("Microphone permission required")
        assertEquals(listOf(RECORD_AUDIO), asked())
        allow(RECORD_AUDIO)
        ui.onNodeWithText("Join").performClick()
        voiceServiceStarts()
        waitUntil("joined") { model().voiceChannel == 3 && model().page == "voice" && room()?.optJSONObject("1") != null }
        assertEquals(true, room()!!.getJSONObject("1").getBoolean("muted"))
        // While muted, the local audio track is disabled.
        assertEquals(false, model().voice.track?.enabled())
        // The model keeps tokyo as its media node after joining.
        assertEquals("tokyo", model().voice.node)
        model().voice.applyMediaNode(obj("mediaNode" to JSONObject())) // a node the reply names without an id
        assertEquals("tokyo", model().voice.node)
    }

    @Test fun theVoicePageShowsMembersLiveWithSpeakingIndicators() {
        joinLounge()
        // Once joined, inori's own speaking indicator shows.
        waitUntil("own speaking") { speaking() == 1 }
        server.call(2, "voice.join", obj("channelId" to 3))
        server.call(2, "voice.produce", obj("kind" to "audio"))
        // Yuzu's audio adds a second indicator.
        waitUntil("yuzu speaking") { speaking() == 2 }
        server.call(2, "voice.leave")
        waitUntil("yuzu gone") { speaking() == 1 && count("Yuzu") == 0 }
    }

    @Test fun muteAndDeafenSilenceTheMicAndTheRoom() {
        server.call(2, "voice.join", obj("channelId" to 3))
        server.call(2, "voice.produce", obj("kind" to "audio"))
        joinLounge()
        waitUntil("both heard") { speaking() == 2 }
        ui.onNodeWithContentDescription("Mute").performClick()
        // Muting removes the own indicator and disables the track.
        waitUntil("muted") { speaking() == 1 && model().voice.track?.enabled() == false }
        ui.onNodeWithContentDescription("Deafen").performClick()
        // Deafening also hides yuzu's indicator.
        waitUntil("deafened") { speaking() == 0 }
        ui.onNodeWithContentDescription("Undeafen").performClick()
        // Undeafening does not undo the mute.
        waitUntil("hearing again, still muted") { speaking() == 1 && model().voice.track?.enabled() == false }
    }

    @Test fun theMiniBarReturnsToTheRoomAndDisconnects() {
        joinLounge()
        back()
        // Back from the voice page leaves the call running, shown as the mini bar.
        waitUntil("mini bar") { tagged("voice-mini-bar") }
        ui.onNodeWithTag("voice-mini-bar").performClick()
        waitUntil("voice page") { model().page == "voice" && !tagged("voice-mini-bar") }
        back()
        waitFor("Disconnect")
        ui.onNodeWithText("Disconnect").performClick()
        // Disconnect empties the server's room and removes the mini bar.
        waitUntil("left") { model().voiceChannel == 0 && room() == null && !tagged("voice-mini-bar") }
        assertEquals(0, count("In voice"))
    }

    @Test fun theCameraShowsWhyItIsBlockedPreviewsWhenOnAndReportsAFailure() {
        joinLounge()
        ui.onNodeWithContentDescription("Camera on").performClick()
        // Without camera permission, the request is made and the blocked notice shows.
        waitFor("Camera access blocked")
        assertEquals(listOf(CAMERA), asked())
        ui.onNodeWithText("Cancel").performClick()
        allow(CAMERA)
        ui.onNodeWithContentDescription("Camera on").performClick()
        waitUntil("preview") { tagged("video-render-surface") && room()!!.getJSONObject("1").optBoolean("webcamEnabled") }
        // failCapture ends the camera capture with this reason.
        Camera2Enumerator.failCapture("taken by another app")
        // The failure reaches the model's error and turns the server's webcam flag off.
        waitUntil("failure reported") { "Camera capture failed" in model().error && !room()!!.getJSONObject("1").optBoolean("webcamEnabled") }
        ui.onNodeWithContentDescription("Camera on").assertExists()
    }

    @Test fun aSharedScreenIsWatchedFullScreenWithItsViewers() {
        server.call(2, "voice.join", obj("channelId" to 3))
        server.call(2, "voice.produce", obj("kind" to "screen"))
        joinLounge()
        waitFor("Watch screen")
        ui.onNodeWithText("Watch screen").performClick()
        waitFor("Yuzu's screen")
        // The watch page asks for user orientation, so the screen can rotate.
        app!!.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, it.requestedOrientation) }
        // The viewers list names inori.
        waitFor("Watching: Inori")
        ui.onNodeWithContentDescription("Full screen").performClick()
        // Full screen hides the viewers list, and back restores it.
        waitUntil("full screen") { !tagged("screen-watch-members") }
        back()
        waitUntil("collapsed") { tagged("screen-watch-members") }
        server.call(2, "voice.closeProducer", obj("kind" to "screen"))
        // When yuzu closes the share, the screen owner resets to 0 and the page goes.
        waitUntil("share ended") { model().screenOwner == 0 && count("Yuzu's screen") == 0 }
    }

    @Test fun theOutputMenuRoutesTheCallToTheEarpiece() {
        val audio = context.getSystemService(AudioManager::class.java)
        // Offers the speaker and the earpiece as communication devices; the call starts on the
        // speaker.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        joinLounge()
        assertEquals(TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
        ui.onNodeWithContentDescription("Choose audio output").performClick()
        ui.onNodeWithText("Earpiece").performClick()
        waitUntil("earpiece") { audio.communicationDevice?.type == TYPE_BUILTIN_EARPIECE && model().voice.audioRouting.selected == VoiceOutput.Earpiece }
    }

    @Test fun aFailedTransportRecoversTheMediaInTheSameRoom() {
        server.call(2, "voice.join", obj("channelId" to 3))
        joinLounge()
        // Reads, as yuzu sees it, the producer id of user 1's audio.
        fun producer() = (server.call(2, "voice.getProducers") as JSONObject).rows("audioProducerVersions").firstOrNull { it.id("remoteId") == 1 }?.s("producerId")
        val before = producer()!!
        Transport.failOpen()
        // Recovery produces the audio again under a new id in the same room.
        waitUntil("recovered") { model().voiceState == "已连接 / Connected" && producer().let { it != null && it != before } }
        assertEquals(3, model().voiceChannel)
    }
}
