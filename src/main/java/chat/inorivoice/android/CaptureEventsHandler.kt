/*
 * Routes camera errors, disconnects and freezes to engine.cameraFailed, tagged with this capture's
 * ticket and generation. Opening, first-frame and closed events are ignored.
 */
package chat.inorivoice.android

import org.webrtc.CameraVideoCapturer

class CaptureEventsHandler internal constructor(
    private val engine: VoiceEngine,
    private val ticket: Long,
    private val generation: Long,
) : CameraVideoCapturer.CameraEventsHandler {
    override fun onCameraError(errorDescription: String) =
        engine.cameraFailed(ticket, generation, errorDescription)

    /**
     * A disconnect brings no description, so a fixed bilingual message is passed instead.
     */
    override fun onCameraDisconnected() = engine.cameraFailed(ticket, generation, "摄像头已断开 / Camera disconnected")

    override fun onCameraFreezed(errorDescription: String) =
        engine.cameraFailed(ticket, generation, errorDescription)

    override fun onCameraOpening(cameraName: String) = Unit
    override fun onFirstFrameAvailable() = Unit
    override fun onCameraClosed() = Unit
}
