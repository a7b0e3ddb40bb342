// Plain stand-in for the native WebRTC library's camera classes: both enumerators list one front
// camera, whose capturer, once started, hands a size-only frame to its observer at the requested
// frame rate on the SurfaceTextureHelper's thread. Camera2Enumerator.failCapture is a test hook: the
// running capturer reports a camera error.
package org.webrtc

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

interface CameraEnumerator {
    val deviceNames: Array<String>

    fun isFrontFacing(deviceName: String): Boolean

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer?
}

class Camera1Enumerator(captureToTexture: Boolean) : CameraEnumerator by FrontCamera

class Camera2Enumerator(context: Context) : CameraEnumerator by FrontCamera {
    companion object {
        /**
         * This is always true here; the real check depends on the device's camera support.
         */
        fun isSupported(context: Context): Boolean = true

        fun failCapture(description: String) {
            FrontCamera.capturing?.events?.onCameraError(description)
        }
    }
}

internal object FrontCamera : CameraEnumerator {
    @Volatile var capturing: FrameCapturer? = null

    /**
     * There is one fixed device, "front", whatever the phone has; the real enumerators list its
     * cameras.
     */
    override val deviceNames get() = arrayOf("front")

    override fun isFrontFacing(deviceName: String) = deviceName == "front"

    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        FrameCapturer(deviceName, eventsHandler)
}

interface CameraVideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context, capturerObserver: CapturerObserver)

    fun startCapture(width: Int, height: Int, framerate: Int)

    fun stopCapture()

    fun dispose()

    interface CameraEventsHandler {
        fun onCameraError(errorDescription: String)
        fun onCameraDisconnected()
        fun onCameraFreezed(errorDescription: String)
        fun onCameraOpening(cameraName: String)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }
}

internal class FrameCapturer(
    private val name: String,
    val events: CameraVideoCapturer.CameraEventsHandler?,
) : CameraVideoCapturer {
    private var helper: SurfaceTextureHelper? = null
    private var observer: CapturerObserver? = null
    private var frames: ScheduledFuture<*>? = null

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context, capturerObserver: CapturerObserver) {
        helper = surfaceTextureHelper
        observer = capturerObserver
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        events?.onCameraOpening(name)
        FrontCamera.capturing = this
        var first = true
        // Frames come from a timer every 1000 / framerate ms, so 30 fps gives 33 ms, rather than
        // from a camera, and the first tick is immediate.
        frames = checkNotNull(helper) { "Capturer not initialized" }.thread.scheduleAtFixedRate({
            if (first) events?.onFirstFrameAvailable()
            first = false
            observer?.onFrameCaptured(VideoFrame(width, height))
        }, 0, 1000L / framerate, TimeUnit.MILLISECONDS)
    }

    override fun stopCapture() {
        val running = frames ?: return
        running.cancel(false)
        frames = null
        if (FrontCamera.capturing === this) FrontCamera.capturing = null
        events?.onCameraClosed()
    }

    override fun dispose() = stopCapture()
}

class SurfaceTextureHelper private constructor(name: String) {
    internal val thread: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, name).apply { isDaemon = true } }

    fun dispose() {
        thread.shutdownNow()
    }

    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context): SurfaceTextureHelper = SurfaceTextureHelper(threadName)
    }
}
