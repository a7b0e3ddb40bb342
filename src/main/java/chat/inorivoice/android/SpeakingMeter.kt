/*
 * Turns each stats text into a speaking flag. Any report with audioLevel of at least 0.02 records
 * the time, and the flag stays on for 400 ms after that.
 */
package chat.inorivoice.android

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** One user's speaking state from mediasoup stats text (a WebRTC stats report array or object). */
class SpeakingMeter {
    private var loudAt = Long.MIN_VALUE

    fun update(stats: String, nowMs: Long): Boolean {
        val parsed = runCatching { JSONTokener(stats).nextValue() }.getOrNull()
        val reports = when (parsed) {
            is JSONArray -> parsed.rows()
            is JSONObject -> listOf(parsed)
            else -> emptyList()
        }
        // Loud at 1000 ms, then quiet readings at 1400 and 1401 return true and then false.
        if (reports.any { it.optDouble("audioLevel", 0.0) >= 0.02 }) loudAt = nowMs
        // Speaking stays on for 400 ms after the last loud reading, so short pauses don't flicker.
        return nowMs - loudAt <= 400
    }
}
