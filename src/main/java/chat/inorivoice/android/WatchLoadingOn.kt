/*
 * Sets the engine's watchLoading flag to true each time it is invoked.
 */
package chat.inorivoice.android

internal class WatchLoadingOn(private val engine: VoiceEngine) {
    operator fun invoke() {
        engine.watchLoading = true
    }
}
