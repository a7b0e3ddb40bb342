/*
 * Starts the engine's audio routing by forwarding to audioRouting.start().
 */
package chat.inorivoice.android

internal fun VoiceEngine.startAudioRouting() {
    audioRouting.start()
}
