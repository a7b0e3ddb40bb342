/*
 * Detaches sinks bound to the track and nulls video or localCameraVideo if they hold it.
 */
package chat.inorivoice.android

import org.webrtc.VideoTrack

internal fun VoiceEngine.clearVideoSinks(track: VideoTrack?) {
    if (track == null) return
    sinks.filterValues { it === track }.keys.toList().forEach(::detachVideo)
    if (video === track) video = null
    if (localCameraVideo === track) localCameraVideo = null
}
