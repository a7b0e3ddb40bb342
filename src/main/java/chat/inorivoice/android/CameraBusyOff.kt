/*
 * Sets the engine's cameraBusy flag back to false when invoked.
 */
package chat.inorivoice.android

internal class CameraBusyOff(private val engine: VoiceEngine) {
    operator fun invoke() {
        engine.cameraBusy = false
    }
}
