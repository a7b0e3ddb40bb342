/*
 * Stores silent and enables consumer audio tracks only when value is false.
 */
package chat.inorivoice.android

import org.webrtc.AudioTrack

internal fun VoiceEngine.applyDeafen(value: Boolean) {
    silent = value
    consumers.values.forEach { (it.track as? AudioTrack)?.setEnabled(!value) }
}
