package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun VoiceEngine.removeSubscription(ticket: Long, d: JSONObject) = serialized(ticket) {
    // Keeps availableScreens in step with removed screen shares.
    if (d.s("kind") == "screen") availableScreens.remove(d.id("remoteId"))
    consumers.remove("${d.id("remoteId")}:${d.s("kind")}")
        ?.let { disposeConsumer(it) }
    // Losing the watched screen also clears the shown video.
    if (d.id("remoteId") == watching && d.s(
            "kind"
        ) == "screen"
    ) clearVideo()
}
