/*
 * Mutes or unmutes by setting the engine's track enabled to the inverse flag.
 */
package chat.inorivoice.android

internal class MuteAction(
    private val engine: VoiceEngine,
    private val value: Boolean,
) {
    suspend fun run() {
        engine.track?.setEnabled(!value)
    }
}
