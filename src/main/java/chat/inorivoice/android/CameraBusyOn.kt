/*
 * Sets the engine's cameraBusy flag to true each time it is invoked.
 */
package chat.inorivoice.android

internal class CameraBusyOn(private val engine: VoiceEngine) {
    operator fun invoke() {
        engine.cameraBusy = true
    }
}
