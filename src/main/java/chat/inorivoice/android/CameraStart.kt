/*
 * Marks the camera as on. Front-facing cameras are mirrored, and the camera track becomes the
 * local video.
 */
package chat.inorivoice.android

import org.webrtc.CameraEnumerator

internal class CameraStart(
    private val engine: VoiceEngine,
    private val ticket: Long,
    private val enumerator: CameraEnumerator,
    private val name: String,
) {
    operator fun invoke() {
        // Comes before every assignment, so engine state changes only once the ticket check
        // returns.
        engine.lifecycle.check(ticket)
        engine.cameraMirrored = enumerator.isFrontFacing(name)
        engine.localCameraVideo = engine.cameraTrack
        engine.cameraOn = true
    }
}
