package chat.inorivoice.android

import android.app.Application
import io.github.garvitia.mediasoup.Producer
import io.github.garvitia.mediasoup.SendTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class VoiceEngine(
  private val app: Application,
  private val lifecycle: VoiceLifecycle,
) {
  var send: SendTransport? = null
  var track: AudioTrack? = null
  private var source: AudioSource? = null
  private var factory: PeerConnectionFactory? = null

  // Webcam: a VideoSource fed by a CameraVideoCapturer + a producer on the send
  // transport. Started/stopped on demand by toggleCamera.
  var camera: CameraVideoCapturer? = null
  private var cameraSource: VideoSource? = null
  private var cameraTrack: VideoTrack? = null
  private var cameraProducer: Producer? = null
  // Owns the camera capture thread + its GL texture.
  private var cameraThread: SurfaceTextureHelper? = null

  // Voice session ticket; checked against the lifecycle before producing the webcam.
  private var activeTicket = 0L

  // Bumped each time a camera capturer is created and handed to its events handler.
  var cameraGeneration = 0L

  /** Stops the webcam if it is running, otherwise opens a camera and produces it on the send transport. */
  suspend fun toggleCamera() = serialized {
    withContext(Dispatchers.Main) { }
    try {
      // A non-null capturer means the webcam is running, so this call turns it off.
      if (camera != null) {
        releaseCamera()
        mediaMutate("voice.closeProducer", obj("kind" to "video"))
        mediaMutate("voice.updateState", obj("webcamEnabled" to false))
        return@serialized
      }
      val factory = factory ?: error("\u8bf7\u5148\u8fde\u63a5\u8bed\u97f3 / Connect to voice first")
      val transport = send ?: error("\u8bed\u97f3\u5c1a\u672a\u5c31\u7eea / Voice is not ready")
      // Camera2 is used where supported; otherwise Camera1, capturing to a texture.
      val enumerator: CameraEnumerator =
        if (Camera2Enumerator.isSupported(app)) Camera2Enumerator(app) else Camera1Enumerator(true)
      // Prefer a front-facing camera, otherwise take the first one.
      val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
        ?: enumerator.deviceNames.firstOrNull()
        ?: throw IllegalStateException("\u6ca1\u6709\u53ef\u7528\u6444\u50cf\u5934 / No camera available")
      // The ticket is read before the frame wait and checked after it, so a session that changes
      // during the wait stops before producing.
      val ticket = activeTicket
      cameraGeneration += 1L
      val generation = cameraGeneration
      val capturer = enumerator.createCapturer(deviceName, object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraError(errorDescription: String?) {}
        override fun onCameraDisconnected() {}
        override fun onCameraFreezed(errorDescription: String?) {}
        override fun onCameraOpening(cameraName: String?) {}
        override fun onFirstFrameAvailable() {}
        override fun onCameraClosed() {}
      }) ?: throw IllegalStateException("\u65e0\u6cd5\u6253\u5f00\u6444\u50cf\u5934 / Cannot open camera")
      // Assigned before any later step can throw, so the catch block's releaseCamera and the next
      // toggle both see this capturer.
      camera = capturer
      cameraSource = factory.createVideoSource(false)
      cameraThread = SurfaceTextureHelper.create("InoriCamera", getEgl().eglBaseContext)
      capturer.initialize(cameraThread, app, cameraSource!!.capturerObserver)
      // Requests 640x480 at 30 fps.
      capturer.startCapture(640, 480, 30)
      cameraTrack = factory.createVideoTrack("inori-camera", cameraSource)
      // Wait for the first frame before producing, so a dead camera fails fast.
      val firstFrame = CompletableDeferred<Unit>()
      val sink = VideoSink { firstFrame.complete(Unit) }
      val videoTrack = cameraTrack!!
      videoTrack.addSink(sink)
      try {
        // withTimeoutOrNull returns null after 5000 ms, which is turned into an error here.
        withTimeoutOrNull(5000L) { firstFrame.await() }
          ?: throw IllegalStateException("\u6444\u50cf\u5934\u6ca1\u6709\u4ea7\u751f\u753b\u9762 / Camera produced no frames")
      } finally {
        // Runs whether the frame arrived, the wait timed out or the coroutine was cancelled, so
        // the sink never stays attached.
        videoTrack.removeSink(sink)
      }
      lifecycle.check(ticket)
      cameraProducer = transport.produce(object : Producer.Listener {
        override fun onTransportClose(producer: Producer) {}
      }, cameraTrack!!)
      mediaMutate("voice.updateState", obj("webcamEnabled" to true))
      withContext(Dispatchers.Main) { }
    } catch (e: Exception) {
      // NonCancellable lets the release finish even when the failure is a cancellation.
      withContext(NonCancellable) { releaseCamera() }
      // A cancellation skips clearCameraState and is only rethrown.
      if (e !is CancellationException) {
        clearCameraState()
      }
      throw e
    } finally {
      withContext(NonCancellable + Dispatchers.Main) { }
    }
  }
}
