// The stub server's private calls in direct and group conversations: calls.start {channelId} rings the conversation's
// other members, calls.accept and calls.end {callId} move the call on (ringing → accepted → ended). Each participant
// gets the call as they see it: calleeId names them when they are called, and its state is ringing until they answer;
// every change is pushed to the other participants on calls.onChange. The call talks in the conversation's own voice room
// (StubVoice). The caller hanging up, or every callee leaving, ends it for all.
package chat.inorivoice.stub

import chat.inorivoice.android.id
import chat.inorivoice.android.obj
import chat.inorivoice.android.s
import org.json.JSONArray
import org.json.JSONObject

class StubCalls(private val server: StubServer) {
    internal class Call(val id: String, val channelId: Int, val callerId: Int, val members: List<Int>, val groupName: String) {
        val accepted = mutableSetOf<Int>()
        val left = mutableSetOf<Int>()
        var acceptedAt = 0L
        var ended = false
    }

    internal val calls = linkedMapOf<String, Call>()
    private var next = 0

    init {
        server.handlers.putAll(mapOf("calls.start" to ::start, "calls.accept" to ::accept, "calls.end" to ::end))
    }

    /** The call as [userId] sees it. */
    private fun row(call: Call, userId: Int) = obj(
        "id" to call.id, "channelId" to call.channelId, "callerId" to call.callerId,
        "calleeId" to if (userId != call.callerId) userId else call.members.first { it != call.callerId },
        "kind" to if (call.members.size > 2) "group" else "direct", "groupName" to call.groupName,
        "groupParticipantIds" to JSONArray(call.members), "acceptedAt" to call.acceptedAt.takeIf { it > 0 },
        "state" to when { call.ended || userId in call.left -> "ended"; userId in call.accepted -> "accepted"; else -> "ringing" },
    )

    /** Pushes the change to each participant but the one who made it, whom the answer tells. */
    private fun announce(call: Call, userId: Int) = (call.members - userId).forEach { server.publish(it, "calls.onChange", row(call, it)) }

    private fun start(request: StubServer.Call): JSONObject {
        val channel = server.channels.find { it.id() == request.input.id("channelId") && it.optBoolean("isDm") } ?: fail("NOT_FOUND", "Conversation not found")
        val members = channel.ids("memberIds")
        if (request.userId !in members) fail("FORBIDDEN", "Not a member of this conversation")
        val name = channel.s("name").ifBlank { members.joinToString(", ") { id -> server.users.find { it.id() == id }?.s("name").orEmpty() } }
        val call = Call("call-${++next}", channel.id(), request.userId, members, name)
        calls[call.id] = call
        announce(call, request.userId)
        return row(call, request.userId)
    }

    /** A call the caller takes part in and that goes on. */
    private fun live(request: StubServer.Call): Call =
        calls[request.input.s("callId")]?.takeIf { !it.ended && request.userId in it.members && request.userId !in it.left } ?: fail("NOT_FOUND", "Call not found")

    private fun accept(request: StubServer.Call): JSONObject {
        val call = live(request)
        if (request.userId == call.callerId) fail("BAD_REQUEST", "The caller can't answer")
        if (call.accepted.isEmpty()) call.acceptedAt = System.currentTimeMillis()
        call.accepted += listOf(call.callerId, request.userId)
        announce(call, request.userId)
        return row(call, request.userId)
    }

    private fun end(request: StubServer.Call): JSONObject {
        val call = live(request)
        call.left += request.userId
        call.ended = request.userId == call.callerId || call.members.all { it == call.callerId || it in call.left }
        announce(call, request.userId)
        return row(call, request.userId)
    }
}
