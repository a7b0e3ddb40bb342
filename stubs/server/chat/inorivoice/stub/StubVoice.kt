// The stub server's voice rooms, one per channel id: who is in which room with their mute, deafen and camera
// state, what each member produces and consumes, and who receives whose shared screen. No media is carried:
// transports and RTP parameters are plain placeholders. Pushes: voice.onRoom {channelId, users} to everyone who
// sees the channel; voice.onNewProducer and voice.onProducerClosed {channelId, remoteId, kind} to the room's others.
package chat.inorivoice.stub

import chat.inorivoice.android.id
import chat.inorivoice.android.obj
import chat.inorivoice.android.s
import org.json.JSONArray
import org.json.JSONObject

class StubVoice(private val server: StubServer) {
    private class Peer(val userId: Int, val channelId: Int) {
        /** muted, deafened, webcamEnabled as the member last sent them. */
        val state = JSONObject()
        /** kind (audio, video, screen, screen_audio) → producer id. */
        val producers = linkedMapOf<String, String>()
        /** consumer id → (remote user, kind). */
        val consumers = linkedMapOf<String, Pair<Int, String>>()
        /** Users whose shared screen this member reported receiving. */
        val receiving = mutableSetOf<Int>()
    }

    /** channel id → user id → member. */
    private val rooms = linkedMapOf<Int, LinkedHashMap<Int, Peer>>()
    private var next = 0

    init {
        server.handlers.putAll(mapOf(
            "voice.rooms" to ::visibleRooms,
            "voice.join" to ::join,
            "voice.leave" to { call: StubServer.Call -> leave(call.userId) },
            "voice.createProducerTransport" to ::transport,
            "voice.createConsumerTransport" to ::transport,
            "voice.connectProducerTransport" to ::connect,
            "voice.connectConsumerTransport" to ::connect,
            "voice.produce" to ::produce,
            "voice.closeProducer" to { call: StubServer.Call -> closeProducer(member(call), call.input.s("kind")) },
            "voice.consume" to ::consume,
            "voice.resumeConsumer" to { call: StubServer.Call -> consumer(call).let { null } },
            "voice.closeConsumer" to ::closeConsumer,
            "voice.getProducers" to ::producers,
            "voice.updateState" to ::updateState,
            "voice.reportScreenReception" to ::reportReception,
            "voice.screenViewers" to ::viewers,
        ))
    }

    private fun peer(userId: Int): Peer? = rooms.values.firstNotNullOfOrNull { it[userId] }

    private fun member(call: StubServer.Call): Peer = peer(call.userId) ?: fail("NOT_IN_VOICE", "Not in a voice channel")

    private fun others(peer: Peer) = rooms[peer.channelId].orEmpty().values.filter { it !== peer }

    /** Who may see and join the channel's room: a conversation's members, else its community's. */
    private fun audience(channel: JSONObject): List<Int> = server.messages.members(channel)

    private fun users(channelId: Int) = JSONObject().apply {
        rooms[channelId]?.values?.forEach { put(it.userId.toString(), copy(it.state).put("sharingScreen", "screen" in it.producers)) }
    }

    private fun announce(channelId: Int) {
        val channel = server.channels.find { it.id() == channelId } ?: return
        val update = obj("channelId" to channelId, "users" to users(channelId))
        audience(channel).forEach { server.publish(it, "voice.onRoom", update) }
    }

    /** The rooms of the channels the caller sees that someone is in, as {channelId: {users}}. */
    private fun visibleRooms(call: StubServer.Call) = JSONObject().apply {
        rooms.filter { (id, room) -> room.isNotEmpty() && server.channels.any { it.id() == id && call.userId in audience(it) } }
            .keys.forEach { put(it.toString(), obj("users" to users(it))) }
    }

    private fun join(call: StubServer.Call): JSONObject {
        val channelId = call.input.id("channelId")
        val channel = server.channels.find { it.id() == channelId && (it.s("type") == "VOICE" || it.optBoolean("isDm")) } ?: fail("NOT_FOUND", "Voice channel not found")
        if (call.userId !in audience(channel)) fail("FORBIDDEN", "Not a member of this channel")
        // Joining the room one is in (a resumed session, whose dropped socket left the place) keeps the place; its media
        // starts over. A resume finds no place once the member left.
        if (call.input.optBoolean("resumeOnly") && peer(call.userId)?.channelId != channelId) fail("NOT_IN_VOICE", "The voice session has ended")
        val peer = peer(call.userId)?.takeIf { it.channelId == channelId }?.also(::closeMedia)
            ?: Peer(call.userId, channelId).also { leave(call.userId); rooms.getOrPut(channelId) { linkedMapOf() }[call.userId] = it }
        peer.state.put("muted", call.input.optBoolean("muted")).put("deafened", call.input.optBoolean("deafened"))
        announce(channelId)
        val codecs = listOf(obj("kind" to "audio", "mimeType" to "audio/opus", "clockRate" to 48000, "channels" to 2), obj("kind" to "video", "mimeType" to "video/VP8", "clockRate" to 90000))
        return obj(
            "peers" to JSONArray(others(peer).map { obj("accountId" to it.userId.toString()) }),
            "routerRtpCapabilities" to obj("codecs" to JSONArray(codecs), "headerExtensions" to JSONArray()),
        )
    }

    private fun leave(userId: Int): Nothing? {
        val peer = peer(userId) ?: return null
        closeMedia(peer)
        rooms[peer.channelId]?.remove(userId)
        announce(peer.channelId)
        return null
    }

    private fun closeMedia(peer: Peer) {
        peer.producers.keys.toList().forEach { closeProducer(peer, it) }
        peer.consumers.clear()
        peer.receiving.clear()
    }

    private fun transport(call: StubServer.Call): JSONObject {
        member(call)
        return obj("id" to "transport-${++next}", "iceParameters" to obj("usernameFragment" to "stub", "password" to "stub"),
            "iceCandidates" to JSONArray(), "dtlsParameters" to obj("role" to "auto", "fingerprints" to JSONArray()))
    }

    private fun connect(call: StubServer.Call): Nothing? {
        member(call)
        return null
    }

    /** Answers the new producer's bare id; a member's screen share starts here too. */
    private fun produce(call: StubServer.Call): String {
        val peer = member(call)
        val kind = call.input.s("kind")
        closeProducer(peer, kind)
        val id = "producer-${++next}"
        peer.producers[kind] = id
        others(peer).forEach { server.publish(it.userId, "voice.onNewProducer", obj("channelId" to peer.channelId, "remoteId" to peer.userId, "kind" to kind)) }
        if (kind == "screen") announce(peer.channelId)
        return id
    }

    private fun closeProducer(peer: Peer, kind: String): Nothing? {
        peer.producers.remove(kind) ?: return null
        for (other in others(peer)) {
            other.consumers.values.removeAll { it == peer.userId to kind }
            if (kind == "screen") other.receiving.remove(peer.userId)
            server.publish(other.userId, "voice.onProducerClosed", obj("channelId" to peer.channelId, "remoteId" to peer.userId, "kind" to kind))
        }
        if (kind == "screen") announce(peer.channelId)
        return null
    }

    private fun consume(call: StubServer.Call): JSONObject {
        val peer = member(call)
        val remoteId = call.input.id("remoteId")
        val kind = call.input.s("kind")
        val producerId = rooms[peer.channelId]?.get(remoteId)?.producers?.get(kind) ?: fail("NOT_FOUND", "No $kind from $remoteId")
        val id = "consumer-${++next}"
        peer.consumers[id] = remoteId to kind
        return obj("consumerId" to id, "producerId" to producerId, "kind" to kind, "consumerRtpParameters" to obj("codecs" to JSONArray(), "encodings" to JSONArray()))
    }

    private fun consumer(call: StubServer.Call): Pair<Int, String> =
        member(call).consumers[call.input.s("consumerId")] ?: fail("NOT_FOUND", "Consumer not found")

    private fun closeConsumer(call: StubServer.Call): Nothing? {
        val peer = member(call)
        val (remoteId, kind) = peer.consumers.remove(call.input.s("consumerId")) ?: return null
        if (kind == "screen") peer.receiving.remove(remoteId)
        return null
    }

    /** What the room's others produce, with the caller's consumer of each where it has one. */
    private fun producers(call: StubServer.Call): JSONObject {
        val peer = member(call)
        val others = others(peer)
        fun ids(kind: String) = JSONArray(others.filter { kind in it.producers }.map { it.userId })
        fun versions(vararg kinds: String) = JSONArray(others.flatMap { other ->
            kinds.mapNotNull { kind ->
                other.producers[kind]?.let { producerId ->
                    obj("remoteId" to other.userId, "kind" to kind, "producerId" to producerId).apply {
                        peer.consumers.entries.find { it.value == other.userId to kind }?.let { put("consumerId", it.key) }
                    }
                }
            }
        })
        return obj("remoteAudioIds" to ids("audio"), "remoteScreenIds" to ids("screen"), "remoteScreenAudioIds" to ids("screen_audio"),
            "audioProducerVersions" to versions("audio", "screen_audio"), "videoProducerVersions" to versions("screen"))
    }

    private fun updateState(call: StubServer.Call): Nothing? {
        val peer = member(call)
        listOf("muted", "deafened", "webcamEnabled").filter(call.input::has).forEach { peer.state.put(it, call.input.optBoolean(it)) }
        announce(peer.channelId)
        return null
    }

    private fun reportReception(call: StubServer.Call): Nothing? {
        val (remoteId, kind) = consumer(call)
        if (kind != "screen" || remoteId != call.input.id("remoteId")) fail("BAD_REQUEST", "Not a screen consumer of $remoteId")
        member(call).receiving += remoteId
        return null
    }

    private fun viewers(call: StubServer.Call): JSONObject {
        val remoteId = call.input.id("remoteId")
        return obj("viewers" to JSONArray(rooms[member(call).channelId].orEmpty().values.filter { remoteId in it.receiving }.map { obj("userId" to it.userId) }))
    }
}
