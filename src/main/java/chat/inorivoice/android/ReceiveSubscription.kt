package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun VoiceEngine.receiveSubscription(ticket: Long, d: JSONObject) = serialized(ticket) {
    // Drops events for other channels and for this user's own streams.
    if (d.id("channelId") != current || d.id("remoteId") == ownUserId()) return@serialized
    try {
        val kind = d.s("kind"); val remoteId = d.id("remoteId")
        if (kind == "screen") {
            availableScreens.add(remoteId)
            // Screen audio is removed unless that screen is the one being watched.
            if (watching != remoteId) consumers.remove("$remoteId:screen_audio")?.let { disposeConsumer(it) }
        }
        // Audio is always consumed; screen video only for the watched user.
        if (kind == "audio" || (
                kind == "screen_audio" &&
                    shouldReceiveSharedAudio(
                        remoteId in availableScreens,
                        remoteId == watching,
                        remoteId in stoppedAudio
                    )
                ) || (kind == "screen" && remoteId == watching)) {
            consume(d.id("remoteId"), kind)
        }
    } catch (failure: Exception) {
        // Failures are reported, not rethrown.
        error(failure.message ?: "Receive failed")
    }
}
