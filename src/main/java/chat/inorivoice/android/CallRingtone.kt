/*
 * Plays a looping ringtone from the bundled asset and remembers the id it is ringing for, so
 * calling ring again with the same id leaves the current sound alone. Starting a new id or calling
 * stop releases the old MediaPlayer first, so only one player is held at a time.
 */
package chat.inorivoice.android

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

class CallRingtone(
    private val context: Context,
) {
    private var player: MediaPlayer? = null
    /**
     * Id passed to the last successful ring call. A repeat call with that id returns early instead
     * of restarting the loop.
     */
    private var ringingId = ""

    fun ring(id: String, incoming: Boolean) {
        if (ringingId == id) return
        // Releases any earlier player before building the new one, and leaves this.player null
        // until setup finishes.
        stop()
        ringingId = id
        val player = MediaPlayer()
        try {
            // The field is set only after apply completes, so a failure inside it leaves
            // this.player null from the stop() above.
            this.player = player.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                context.assets.openFd("sounds/ring.wav").use {
                    setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
                isLooping = true
                // Incoming rings play at 0.4 on both channels and other rings at 0.15, so the
                // second kind is quieter.
                val volume = if (incoming) 0.4f else 0.15f
                setVolume(volume, volume)
                prepare()
                start()
            }
        } catch (e: Exception) {
            // Playback could not be set up; drop the player and allow a later retry.
            player.release()
            ringingId = ""
        }
    }

    fun stop() {
        player?.release()
        player = null
        ringingId = ""
    }
}
