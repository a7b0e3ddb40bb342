/*
 * Loads six asset WAVs and one raw notification clip into the SoundPool at construction, then
 * plays them by name. Loading finishes asynchronously, so play stores at most one pending request.
 * The load listener plays that request only if it is under 600 ms old. All mutable state sits
 * under one lock, and close releases the pool only once, after which play does nothing.
 */
package chat.inorivoice.android

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock

/** Low-latency bundled interface sounds played through a SoundPool.
 *  With communication set they use voice-communication usage, otherwise sonification usage. */
class InteractionAudio(
    context: Context,
    communication: Boolean = false,
) {
    private val sounds = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(if (communication) AudioAttributes.USAGE_VOICE_COMMUNICATION
                      else AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build()
    /**
     * Holds ids whose load reported status 0; failed loads never enter the set.
     */
    private val ready = mutableSetOf<Int>()
    private val ids = mutableMapOf<String, Int>()
    private val lock = Any()
    private var closed = false
    /**
     * Stores the unloaded id and the time it was requested. Any newer play call replaces or clears
     * it.
     */
    private var pending: Pair<Int, Long>? = null
    private val lastPlayed = mutableMapOf<Int, Long>()
    /**
     * Holds the estimated end times of started sounds. It counts concurrent playback without
     * asking the pool.
     */
    private val playingUntil = mutableListOf<Long>()

    init {
        sounds.setOnLoadCompleteListener { _, id, status ->
            synchronized(lock) {
                if (closed || status != 0) return@setOnLoadCompleteListener
                ready+=id
                pending?.takeIf { it.first == id }?.let { (_, requestedAt) ->
                    pending = null
                    // Load is asynchronous; a stale request must not turn into a late sound.
                    if (SystemClock.elapsedRealtime() - requestedAt < 600) playReady(id)
                }
            }
        }
        listOf("join","leave","mute","unmute","deafen","undeafen").forEach { name ->
            context.assets.openFd("sounds/$name.wav").use { ids[name] = sounds.load(it, 1) }
        }
        ids["notification"] = sounds.load(context, R.raw.message_received, 1)
    }
    fun play(name: String) {
        val id = ids[name] ?: return
        synchronized(lock) {
            if (closed) return
            pending = null
            if (id in ready) playReady(id) else pending = id to SystemClock.elapsedRealtime()
        }
    }
    private fun playReady(id: Int) {
        val now = SystemClock.elapsedRealtime()
        // Debounce is per sound id: 700 ms for the notification clip, 100 ms for the others.
        val debounce = if (id == ids["notification"]) 700L else 100L
        val last = lastPlayed[id]
        if (last != null && now - last < debounce) return
        playingUntil.removeAll { it <= now }
        // For example, four sounds started within the last 260 ms block a fifth.
        if (playingUntil.size >= 4) return
        if (sounds.play(id, .35f, .35f, 1, 0, 1f) != 0) {
            lastPlayed[id] = now
            // Timing is recorded only when play returns a nonzero stream id. Join and leave count
            // as 500 ms long.
            playingUntil += now + when (id) { ids["join"], ids["leave"] -> 500L; else -> 260L }
        }
    }
    fun close() = synchronized(lock) {
        if (!closed) {
            closed = true
            pending = null
            sounds.release()
        }
    }
}
