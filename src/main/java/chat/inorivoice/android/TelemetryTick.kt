/*
 * Decides who is speaking by feeding each audio consumer's stats, plus the own producer's, into
 * per-user meters, then publishes that set on the main thread. Meters live in the engine across
 * ticks, so each one sees successive samples.
 */
package chat.inorivoice.android

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TelemetryTick(
    private val engine: VoiceEngine,
) {
    suspend fun run() {
        val nowMs = SystemClock.elapsedRealtime()
        // Null while no user is known; then there is no own meter.
        val ownUserId = engine.ownUserId()
        val speakingUsers = buildSet {
            // Audio consumer keys carry the user id before the colon, so "42:audio" gives 42, and
            // a non-numeric prefix is dropped.
            val activeUserIds = engine.consumers.keys
                .filter { it.endsWith(":audio") }
                .mapNotNull { it.substringBefore(':').toIntOrNull() }
                .toSet() + listOfNotNull(ownUserId)
            // Pruning drops meters of users who left, so a returning user starts with a fresh
            // meter.
            engine.speakingMeters.keys.retainAll(activeUserIds)

            engine.consumers.forEach { (key, consumer) ->
                if (!key.endsWith(":audio")) {
                    return@forEach
                }
                val userId = key.substringBefore(':').toIntOrNull() ?: return@forEach
                if (engine.speakingMeters.getOrPut(userId) { SpeakingMeter() }.update(consumer.getStats(), nowMs)) {
                    add(userId)
                }
            }

            val producer = engine.producer
            val track = engine.track
            // Own speech counts only while the local track is enabled, so a muted user never
            // appears as speaking.
            if (producer != null && track?.enabled() == true && ownUserId != null) {
                if (engine.speakingMeters.getOrPut(ownUserId) { SpeakingMeter() }.update(producer.getStats(), nowMs)) {
                    add(ownUserId)
                }
            }
        }

        withContext(Dispatchers.Main) {
            engine.speakingUsers = speakingUsers
        }
    }
}
