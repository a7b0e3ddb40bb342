/*
 * Exposes the suspending engine.releaseCamera as an invokable task object.
 */
package chat.inorivoice.android

internal class ReleaseCameraTask(private val engine: VoiceEngine) {
    suspend operator fun invoke() = engine.releaseCamera()
}
