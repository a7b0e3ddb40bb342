/*
 * Undoes a subscription inside serialized: forgets screen availability, disposes the consumer
 * keyed remoteId:kind, and clears video when the watched screen goes away.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun VoiceEngine.removeSubscription(ticket: Long, payload: JSONObject) = serialized(ticket) {
    if (payload.s("kind") == "screen") availableScreens.remove(payload.id("remoteId"))
    consumers.remove("${payload.id("remoteId")}:${payload.s("kind")}")
        ?.let { disposeConsumer(it) }
    if (payload.id("remoteId") == watching && payload.s(
            "kind"
        ) == "screen"
    ) clearVideo()
}
