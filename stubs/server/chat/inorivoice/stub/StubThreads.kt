// The stub server's thread state: whether a thread (named by its root message) is archived or locked, with a revision
// that each change raises (a change made against an older revision is refused as CONFLICT), and who follows it.
// Its author may archive and reopen it unless it is locked; a member with MANAGE_MESSAGES may do both and lock it.
package chat.inorivoice.stub

import chat.inorivoice.android.id
import chat.inorivoice.android.obj
import org.json.JSONArray
import org.json.JSONObject

class StubThreads(private val server: StubServer) {
    /** Each thread's state by its root message id: {revision, archived, locked, followerIds}. */
    private val states = mutableMapOf<Int, JSONObject>()

    fun state(root: Int): JSONObject = states.getOrPut(root) { obj("revision" to 0, "archived" to false, "locked" to false, "followerIds" to JSONArray()) }

    init {
        server.handlers["threads.getState"] = { call -> shown(call.userId, server.messages.message(call.userId, call.input.id("messageId"))) }
        server.handlers["threads.updateState"] = { call ->
            val root = server.messages.message(call.userId, call.input.id("messageId"))
            val state = state(root.id())
            val manage = manages(call.userId, root)
            val edit = root.id("userId") == call.userId && !state.optBoolean("locked")
            if (call.input.optInt("expectedRevision") != state.optInt("revision")) fail("CONFLICT", "The thread was changed meanwhile")
            if (call.input.has("locked") && !manage || call.input.has("archived") && !manage && !edit) fail("FORBIDDEN", "You can't change this thread")
            for (key in listOf("archived", "locked")) if (call.input.has(key)) state.put(key, call.input.optBoolean(key))
            state.put("revision", state.optInt("revision") + 1)
            shown(call.userId, root)
        }
        server.handlers["threads.follow"] = { call ->
            val root = server.messages.message(call.userId, call.input.id("messageId"))
            val followers = state(root.id()).ids("followerIds") - call.userId
            state(root.id()).put("followerIds", JSONArray(if (call.input.optBoolean("following")) followers + call.userId else followers))
            shown(call.userId, root)
        }
    }

    private fun manages(userId: Int, root: JSONObject) = server.access.allowed(userId, root.id("channelId"), "MANAGE_MESSAGES")

    /** The state as userId sees it: with whether they follow it and may edit or manage it. */
    private fun shown(userId: Int, root: JSONObject): JSONObject = state(root.id()).let {
        obj("messageId" to root.id(), "revision" to it.optInt("revision"), "archived" to it.optBoolean("archived"), "locked" to it.optBoolean("locked"),
            "following" to (userId in it.ids("followerIds")), "canEdit" to (root.id("userId") == userId), "canManage" to manages(userId, root))
    }
}
