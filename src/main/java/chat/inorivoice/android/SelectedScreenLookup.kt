package chat.inorivoice.android

// Snapshot of the watched user and the id of their screen consumer.
internal class SelectedScreenLookup(private val engine: VoiceEngine) {
    /**
     * The id is null when the watched user has no screen consumer.
     */
    suspend operator fun invoke(): Pair<Int, String?> =
        engine.watching to engine.consumers["${engine.watching}:screen"]?.id
}
