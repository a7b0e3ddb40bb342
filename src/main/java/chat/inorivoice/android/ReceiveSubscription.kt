/*
 * Handles a remote subscription notice inside serialized, skipping other channels and the local
 * user, and consumes it when its kind qualifies; any exception goes to error, with a fallback
 * message when it has none.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun VoiceEngine.receiveSubscription(ticket: Long, payload: JSONObject) = serialized(ticket) {
    if (payload.id("channelId") != currentChannel || payload.id("remoteId") == ownUserId()) return@serialized
    try {
        val kind = payload.s("kind"); val remoteId = payload.id("remoteId")
        if (kind == "screen") {
            availableScreens.add(remoteId)
            if (watching != remoteId) consumers.remove("$remoteId:screen_audio")?.let { disposeConsumer(it) }
        }
        // Audio always qualifies; screen only for the watched remote; screen_audio only as
        // shouldReceiveSharedAudio decides.
        if (kind == "audio" || (
                kind == "screen_audio" &&
                    shouldReceiveSharedAudio(
                        remoteId in availableScreens,
                        remoteId == watching,
                        remoteId in stoppedAudio
                    )
                ) || (kind == "screen" && remoteId == watching)) {
            consume(remoteId, kind)
        }
    } catch (failure: Exception) {
        error(failure.message ?: "Receive failed")
    }
}
