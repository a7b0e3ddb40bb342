package chat.inorivoice.android

import io.github.garvitia.mediasoup.Producer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.webrtc.CameraVideoCapturer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class VoiceEngine {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val lifecycle = VoiceLifecycle()
    internal var current = 0
    internal var camera: CameraVideoCapturer? = null
    internal var cameraGeneration = 0L
    private var cameraProducer: Producer? = null
    internal var cameraTrack: VideoTrack? = null
    private var cameraSource: VideoSource? = null
    private var cameraThread: SurfaceTextureHelper? = null

    internal fun cameraFailed(ticket: Long, generation: Long, description: String) {
        scope.launch {
            if (lifecycle.current(ticket)) serialized(ticket) {
                // Only react to failures of the camera session that is still active.
                if (generation == cameraGeneration) {
                    releaseCamera()
                    clearCameraState()
                }
            }
        }
    }

    internal suspend fun clearCameraState() {
        try {
            // One 3 s limit covers both calls together. A timeout or failure is only logged, so
            // callers still finish their teardown.
            withTimeout(3_000L) {
                mediaMutate("voice.closeProducer", obj("kind" to "video"))
                mediaMutate("voice.updateState", obj("webcamEnabled" to false))
            }
        } catch (error: Throwable) { DiagnosticLog.record("camera-state", error) }
    }

    internal suspend fun releaseCamera() {
        // Bumping the generation first makes any pending cameraFailed callback for this session
        // fail its generation check, so the camera is not released twice.
        cameraGeneration += 1
        val track = cameraTrack
        clearVideo(track)
        // setCameraOn runs on the main thread; the rest of teardown stays on the caller's
        // dispatcher.
        withContext(Dispatchers.Main) { setCameraOn(false) }
        // Each teardown step is isolated so one failure does not skip the rest.
        runCatching { camera?.stopCapture() }
        runCatching { cameraProducer?.close() }
        runCatching { cameraProducer?.dispose() }
        // Fields are nulled after disposal, so a second release finds nothing and does nothing.
        cameraProducer = null
        runCatching { camera?.dispose() }
        camera = null
        runCatching { cameraTrack?.dispose() }
        cameraTrack = null
        runCatching { cameraSource?.dispose() }
        cameraSource = null
        runCatching { cameraThread?.dispose() }
        cameraThread = null
    }

    fun close(): Job = stop(stopService = true)

    fun suspendForReconnect(): Job = stop(stopService = false)

    private fun stop(stopService: Boolean): Job {
        val ticket = lifecycle.invalidate()
        return scope.launch {
            serialized(ticket) {
                releaseCamera()
            }
        }
    }

}
