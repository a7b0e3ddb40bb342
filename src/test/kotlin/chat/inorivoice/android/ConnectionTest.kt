/*
 * Tests how the app stays connected. The server drops inori's socket, and network loss and return
 * are sent through the ConnectivityManager shadow's callbacks. Waits are run on the looper and
 * Compose clocks. hold swaps the server's others.initialize handler for one that refuses and
 * counts each attempt, and release puts it back and runs the first back-off out. Close code 4000
 * leads to a reconnect, while 4003 or a revoked token ends the session at sign-in. Another test
 * checks that a call keeps its channel and service through a reconnect.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import chat.inorivoice.stub.StubServer
import chat.inorivoice.stub.fail
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

// Staying connected, run from MainActivity against the stub server: the server drops inori's (user 1) socket, the
// network comes and goes through the ConnectivityManager shadow's callbacks, and the looper clock runs the waits.
class ConnectionTest : AppTest() {
    private var refused = 0
    /**
     * Captured before any hold, so release can restore the real handler.
     */
    private val initialize = server.handlers.getValue("others.initialize")

    /** While held, every connect is refused (counted in refused): the server is out of reach. */
    private fun hold(held: Boolean) {
        server.handlers["others.initialize"] = if (held) { _: StubServer.Call -> refused++; fail("UNAVAILABLE", "Try later") } else initialize
    }

    /** Runs what the sockets' threads handed to the main thread. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the held reconnect's first attempt be refused, lets the server back and runs the back-off's 1 s wait out. */
    private fun release() {
        // Waits until at least one attempt has been refused and no attempt is in flight.
        waitUntil("a refused attempt") { idle(); refused > 0 && model().reconnectAttempt == null }
        hold(false)
        idle()
        // Two seconds on the looper clock covers the 1 s first back-off, so the retry runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    private fun voiceServiceStopped() = shadowOf(context).nextStoppedService?.component?.className == VoiceService::class.java.name

    /** What MainActivity's default-network callback hears when the network goes or comes back validated. */
    private fun network(up: Boolean) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(7)
        shadowOf(connectivity).setDefaultNetworkActive(up)
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_VALIDATED) }
        // Every registered callback hears the change: onCapabilitiesChanged with validated
        // capabilities when the network is up, and onLost when it goes.
        shadowOf(connectivity).networkCallbacks.forEach { if (up) it.onCapabilitiesChanged(network, validated) else it.onLost(network) }
    }

    private fun savedToken() = context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("token", null)

    @Test fun aDroppedSocketReconnectsWithTheOpenChannelCaughtUpAndItsPushesBack() {
        openGeneral()
        hold(true)
        // The server closes with code 4000, which is followed by a reconnect, not a sign-out.
        server.drop(1, 4000)
        // What the You bar shows, under the chat page.
        waitUntil("Reconnecting…") { model().connectionLabel() == "Reconnecting…" }
        server.call(2, "messages.send", obj("channelId" to 1, "content" to "<p>Sent meanwhile</p>"))
        release()
        waitFor("Sent meanwhile")
        // The reconnect frame: the app drops the socket itself and comes back subscribed.
        val generation = model().sessionGeneration
        server.drop(1)
        waitUntil("reconnected") { model().sessionGeneration > generation && model().connectionOnline }
        server.call(2, "messages.send", obj("channelId" to 1, "content" to "<p>Pushed after</p>"))
        waitFor("Pushed after")
        back()
        waitFor("Online")
    }

    @Test fun aLostNetworkWaitsOfflineAndItsReturnReconnectsAtOnce() {
        start("inori")
        network(false)
        waitFor("Offline")
        hold(true)
        server.drop(1, 4000)
        waitUntil("one refused attempt") { idle(); refused == 1 }
        // 900 ms is less than the 1 s back-off, so no second attempt may have run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertEquals("no retry before the back-off runs out", 1, refused)
        hold(false)
        // The network's return triggers a reconnect straight away, without waiting out the
        // back-off.
        network(true)
        waitFor("Online")
        // A socket that outlived the loss is online again as soon as the network is.
        network(false)
        waitFor("Offline")
        network(true)
        waitFor("Online")
    }

    @Test fun theCheckEvery30SecondsReconnectsADeadConnection() {
        start("inori")
        val generation = model().sessionGeneration
        // Closing the client directly kills the connection without the server noticing.
        app!!.onActivity { model().rpc.close() }
        // The check runs in MainActivity's effect, on the compose clock.
        ui.mainClock.advanceTimeBy(30_000)
        waitUntil("reconnected") { model().sessionGeneration > generation && model().rpc.connected }
    }

    @Test fun aSessionRefusedOnReconnectEndsAtSignInAndLeavesTheCall() {
        joinLounge()
        // With the token revoked, the reconnect is refused.
        server.revoke(model().rpc.token)
        server.drop(1)
        waitFor("Session expired, sign in again")
        waitFor("Username or email")
        waitUntil("call left, its service stopped") { model().voiceChannel == 0 && voiceServiceStopped() }
        // The token is removed from the "session" preferences.
        assertNull(savedToken())
    }

    @Test fun closeCode4003EndsTheSession() {
        start("inori")
        server.drop(1, 4003)
        waitFor("Session expired, sign in again")
        waitFor("Username or email")
        assertNull(savedToken())
    }

    @Test fun theBackOffDoublesFromOneSecondUpTo30() {
        // Each delay doubles from 1 000 ms and is capped at 30 000 ms. For example, attempt 4
        // gives 16 000 ms, and attempt 5 would give 32 000 ms but is capped to 30 000 ms.
        assertEquals(listOf(1_000L, 2_000, 4_000, 8_000, 16_000, 30_000, 30_000), (0..6).map(::retryDelayMillis))
    }

    @Test fun aCallSurvivesAReconnectWithItsPlaceAndMedia() {
        joinLounge()
        hold(true)
        server.drop(1, 4000)
        // Losing the socket releases the media but keeps the channel, and the voice service is not
        // stopped.
        waitUntil("media released, service kept") { model().voiceState == "已断开 / Disconnected" && model().voiceChannel == 3 }
        assertNull(shadowOf(context).nextStoppedService)
        release()
        waitUntil("call resumed") { model().voiceState == "已连接 / Connected" && model().connectionOnline }
        server.call(2, "voice.join", obj("channelId" to 3))
        server.call(2, "voice.produce", obj("kind" to "audio"))
        // consumerId shows up in inori's producers once yuzu's new audio is being consumed.
        waitUntil("yuzu's new audio consumed") { (server.call(1, "voice.getProducers") as JSONObject).toString().contains("consumerId") }
    }
}
