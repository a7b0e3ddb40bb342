/*
 * Sets the engine's viewersAvailable flag to false when invoked.
 */
package chat.inorivoice.android

internal class ViewersUnavailableUpdate(private val engine: VoiceEngine) {
    operator fun invoke() {
        engine.viewersAvailable = false
    }
}
