// Plain stand-in for the native WebRTC library's SurfaceViewRenderer: an empty SurfaceView that
// draws nothing; it reports the first frame and each new frame size to its RendererEvents.
package org.webrtc

import android.content.Context
import android.view.SurfaceView

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    @Volatile private var events: RendererCommon.RendererEvents? = null
    private var size: Pair<Int, Int>? = null

    fun init(sharedContext: EglBase.Context, rendererEvents: RendererCommon.RendererEvents) {
        events = rendererEvents
    }

    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun setScalingType(scalingType: RendererCommon.ScalingType) {}

    fun setMirror(mirror: Boolean) {}

    fun release() {
        events = null
    }

    override fun onFrame(frame: VideoFrame) {
        val events = events ?: return
        if (size == null) events.onFirstFrameRendered()
        if (size != frame.width to frame.height) {
            size = frame.width to frame.height
            // Rotation is always 0, since frames carry none; the real renderer reports each
            // frame's rotation.
            events.onFrameResolutionChanged(frame.width, frame.height, 0)
        }
    }
}

object RendererCommon {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }

    enum class ScalingType { SCALE_ASPECT_FIT }
}
