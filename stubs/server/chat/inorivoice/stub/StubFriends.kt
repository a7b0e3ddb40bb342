// The stub server's friends, group conversations and presence: friendships seeded as relationships ({userIds: [a, b]}),
// relationships.get answering the caller's friends' rows; invites.createFriend making a single-use code that signing
// in with makes the two friends; dms.leaveGroup taking the caller out of a group conversation; users.setPresence
// storing the status and pushing it on users.onPresence to everyone who shares a community, a conversation or a
// friendship with the user.
package chat.inorivoice.stub

import chat.inorivoice.android.id
import chat.inorivoice.android.obj
import chat.inorivoice.android.rows
import chat.inorivoice.android.s
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubFriends(private val server: StubServer) {
    /** Each friendship as the pair of its users' ids. */
    val friendships = rows(server.data.optJSONArray("relationships")).map { it.ids("userIds").toSet() }.toMutableList()

    init {
        server.handlers["relationships.get"] = { call -> JSONArray(friends(call.userId).map { server.shown(server.user(it)) }) }
        server.handlers["invites.createFriend"] = { call ->
            val code = UUID.randomUUID().toString().take(8)
            server.invites += obj("code" to code, "inviterId" to call.userId, "expiresAt" to System.currentTimeMillis() + 7 * 86_400_000L)
            obj("code" to code)
        }
        server.handlers["dms.leaveGroup"] = { call ->
            val group = server.channels.find { it.id() == call.input.id("channelId") && it.optBoolean("isDm") && it.ids("memberIds").size > 2 }
                ?.takeIf { call.userId in it.ids("memberIds") } ?: fail("NOT_FOUND", "Group not found")
            group.put("memberIds", JSONArray(group.ids("memberIds") - call.userId))
            obj("id" to group.id())
        }
        server.handlers["users.setPresence"] = { call ->
            val status = call.input.s("status")
            server.user(call.userId).put("status", status)
            val shared = (server.communities + server.channels.filter { it.optBoolean("isDm") }).filter { call.userId in it.ids("memberIds") }
            for (other in shared.flatMap { it.ids("memberIds") }.toSet() + friends(call.userId) - call.userId)
                server.publish(other, "users.onPresence", obj("id" to call.userId, "status" to status))
            obj("status" to status)
        }
    }

    fun friends(userId: Int): List<Int> = friendships.filter { userId in it }.map { pair -> pair.first { it != userId } }

    /** Signing in with a friend invite: its inviter and userId become friends, and the code is used up. */
    fun redeem(invite: JSONObject, userId: Int) {
        server.invites -= invite
        val pair = setOf(invite.id("inviterId"), userId)
        if (pair.size == 2 && pair !in friendships) friendships += pair
    }
}
