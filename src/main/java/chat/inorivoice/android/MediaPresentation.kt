/*
 * Finds remote media keys of the form "id:kind" whose consumers no longer match a JSON snapshot,
 * and decides whether shared audio should be received.
 */
package chat.inorivoice.android

import org.json.JSONObject

fun obsoleteMediaConsumers(
    snapshot: JSONObject,
    producers: Map<String, String>,
    consumerIds: Map<String, String?> = emptyMap()
): Set<String> = buildSet {
    // A missing array skips that kind entirely; otherwise a key of the kind is dropped when its id
    // is absent, e.g. "7:screen" when remoteScreenIds is [3], and a non-numeric id gives null,
    // which is never in the set.
    listOf("remoteAudioIds" to "audio", "remoteScreenAudioIds" to "screen_audio",
        "remoteScreenIds" to "screen").forEach { (key, kind) ->
        val allowed = snapshot.optJSONArray(key)?.let { array ->
            (0 until array.length()).map { array.optInt(it) }.toSet()
        } ?: return@forEach
        producers.keys.filter {
            it.substringAfter(':') == kind && it.substringBefore(':').toIntOrNull() !in allowed
        }.forEach(::add)
    }
    listOf("audioProducerVersions", "videoProducerVersions").forEach { key ->
        snapshot.rows(key).forEach {
            val identity = "${it.id("remoteId")}:${it.s("kind")}"
            val producer = it.s("producerId")
            // A key is dropped when its known producer, or the consumer held for it, differs from
            // the snapshot row's.
            if (producer.isNotBlank() && producers[identity] != null && producers[identity] != producer) add(identity)
            if (it.has("consumerId") && identity in consumerIds &&
                it.opt("consumerId") != consumerIds[identity]) add(identity)
        }
    }
}

/**
 * Example: screen present, not watching, not stopped gives false.
 */
fun shouldReceiveSharedAudio(screenPresent: Boolean, watching: Boolean, stopped: Boolean): Boolean =
    !stopped && (!screenPresent || watching)
