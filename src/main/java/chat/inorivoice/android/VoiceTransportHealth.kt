/*
 * Tracks each transport's last connection state and when trouble began, and turns them into a
 * status line and a restart signal. reset runs at each join, update takes each state change, and
 * presentation and needsRecovery read the result. Every method is synchronized, so callbacks and
 * polls see one consistent state. startedAt is 0 until reset, so reset must come before
 * needsRecovery is polled.
 */
package chat.inorivoice.android

import android.os.SystemClock

/**
 * Connection states of the send and receive transports, as status text and a recovery signal.
 * Times are SystemClock.elapsedRealtime() milliseconds.
 */
class VoiceTransportHealth {
    private var send = "new"
    private var receive = "new"
    private var startedAt = 0L
    private var sendUp = false
    // When a transport went "disconnected"; 0 while none is.
    private var lostAt = 0L

    @Synchronized
    fun reset(nowMs: Long) {
        send = "new"
        receive = "new"
        startedAt = nowMs
        sendUp = false
        lostAt = 0L
    }

    /** send is false for the receive transport. */
    @Synchronized
    fun update(send: Boolean, state: String) {
        if (send) this.send = state else receive = state
        // sendUp stays true until reset, so a later drop is judged by the failed or disconnected
        // rule, not the 20 s one.
        if (send && (state == "connected" || state == "completed")) sendUp = true
        // Keeps the first moment either transport went disconnected and clears only when neither
        // is. For example, lost at 5 000 ms, a poll at 15 000 ms meets the 10 s limit.
        if ("disconnected" !in states()) lostAt = 0L else if (lostAt == 0L) lostAt = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun presentation(): String = when {
        "failed" in states() -> "连接失败 / Connection failed"
        "disconnected" in states() -> "连接中断 / Connection interrupted"
        // The receive transport connects only once there is something to receive.
        send == "connected" || send == "completed" -> "已连接 / Connected"
        else -> "连接中 / Connecting"
    }

    /** A failed transport, one disconnected for 10 s, or a send transport not connected 20 s after the join. */
    @Synchronized
    fun needsRecovery(nowMs: Long): Boolean = "failed" in states() ||
        (lostAt != 0L && nowMs - lostAt >= 10_000) || (!sendUp && nowMs - startedAt >= 20_000)

    private fun states() = listOf(send, receive)
}
