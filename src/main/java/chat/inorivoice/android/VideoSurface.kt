/*
 * Displays a WebRTC video track in Compose by hosting a SurfaceViewRenderer inside an AndroidView
 * that is sized to the frame's aspect ratio. VideoSurface takes the shared EGL context and the
 * attach and detach actions from the model's voice engine, then passes them to VideoRenderer. The
 * factory builds one renderer per track, initializes it and attaches it as a sink. Its resolution
 * callback posts each new aspect back to the view, and recomposition then resizes the view.
 * Disposal, keyed on the same track, detaches the sink before releasing the renderer.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/** Android-specific remote-video surface — [VideoRenderer] over the voice engine's shared EGL context. */
@Composable
fun VideoSurface(
    model: InoriModel,
    track: VideoTrack,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    onAspectChanged: (Float) -> Unit = {},
) {
    // The attach lambda captures the track. The detach reference needs only the sink.
    VideoRenderer(
        track = track,
        eglContext = model.voice.egl.eglBaseContext,
        modifier = modifier,
        mirror = mirror,
        attach = { sink -> model.voice.attachVideo(track, sink) },
        detach = model.voice::detachVideo,
        onAspectChanged = onAspectChanged,
    )
}

/**
 * Android-specific frame renderer backed by org.webrtc.SurfaceViewRenderer.
 * Hardware scaling is disabled and SCALE_ASPECT_FIT is used.
 *
 * The box sizes the SurfaceViewRenderer to the live content aspect and centers it.
 * [onAspectChanged] fires with the new content aspect whenever the frame resolution
 * or rotation changes.
 */
@Composable
fun VideoRenderer(
    track: VideoTrack,
    eglContext: EglBase.Context,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    attach: (VideoSink) -> Unit,
    detach: (VideoSink) -> Unit,
    onAspectChanged: (Float) -> Unit = {},
) {
    // Keying on the track discards all remembered state when the track changes, so a new track
    // gets a fresh renderer and starts again at 16:9.
    key(track) {
        val rendererRef = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
        // Natural content aspect ratio (width/height); starts 16:9, tracks the live frame rotation.
        val aspectState = remember { mutableFloatStateOf(16f / 9f) }
        // The factory registers the callback only once, so reading through this state makes it
        // call the most recent onAspectChanged.
        val onAspectChangedState = rememberUpdatedState(onAspectChanged)

        BoxWithConstraints(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            val contentAspect = aspectState.floatValue
            // The view takes the smaller of the available width and the width that the full height
            // allows. For example, a 400x300 dp box at 16:9 gives min(400, 533) = 400 wide and 225
            // high.
            val width = minOf(maxWidth, maxHeight * contentAspect)
            val height = width / contentAspect
            AndroidView(
                factory = { context ->
                    SurfaceViewRenderer(context).apply {
                        init(
                            eglContext,
                            object : RendererCommon.RendererEvents {
                                override fun onFirstFrameRendered() {}

                                override fun onFrameResolutionChanged(
                                    videoWidth: Int,
                                    videoHeight: Int,
                                    rotation: Int,
                                ) {
                                    // Frames that report a zero dimension are skipped, which
                                    // avoids dividing by zero.
                                    if (videoWidth > 0 && videoHeight > 0) {
                                        // Odd quarter-turns swap width/height, so the aspect the
                                        // viewer sees is h/w for those frames.
                                        val aspect =
                                            if (rotation % 180 == 0) {
                                                videoWidth / videoHeight.toFloat()
                                            } else {
                                                // For example, a 640x480 frame with rotation 90
                                                // gives 480/640 = 0.75, a portrait shape.
                                                videoHeight / videoWidth.toFloat()
                                            }
                                        // View.post moves the state write and the callback onto
                                        // the view's UI thread.
                                        post {
                                            aspectState.floatValue = aspect
                                            onAspectChangedState.value.invoke(aspect)
                                        }
                                    }
                                }
                            },
                        )
                        setEnableHardwareScaler(false)
                        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                        setMirror(mirror)
                        // The renderer is kept here so that disposal can detach and release the
                        // same instance.
                        rendererRef.value = this
                        // Attaching comes last, after init and configuration, so the first frames
                        // reach a renderer that is ready.
                        attach(this)
                    }
                },
                modifier =
                    Modifier
                        .width(width)
                        .height(height)
                        .testTag("video-render-surface"),
                update = { it.setMirror(mirror) },
            )
        }

        // Detaching comes before release so that no frames are sent to a released renderer.
        DisposableEffect(track) {
            onDispose {
                rendererRef.value?.let { renderer ->
                    detach(renderer)
                    renderer.release()
                }
                // Clearing the reference means a repeated dispose does nothing.
                rendererRef.value = null
            }
        }
    }
}
