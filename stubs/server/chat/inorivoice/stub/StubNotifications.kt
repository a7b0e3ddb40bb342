// The stub server's notifications: one for each member a new message mentions, replies to or addresses directly (a
// direct conversation), pushed to them on notifications.onNew; notifications.get gives a page of the caller's, newest
// first (beforeId, nextCursor), or all their unread ones; notifications.read marks the caller's by id.
package chat.inorivoice.stub

import chat.inorivoice.android.id
import chat.inorivoice.android.obj
import chat.inorivoice.android.s
import org.json.JSONArray
import org.json.JSONObject

class StubNotifications(private val server: StubServer) {
    /** Every notification, oldest first; userId is whose it is. */
    val notifications = mutableListOf<JSONObject>()
    private var nextId = 1

    init {
        server.handlers["notifications.get"] = { call ->
            val mine = notifications.filter { it.id("userId") == call.userId }.reversed()
            if (call.input.optBoolean("unread")) obj("notifications" to JSONArray(mine.filter { !it.optBoolean("read") }))
            else {
                val older = mine.filter { it.id() < (call.input.id("beforeId").takeIf { it > 0 } ?: Int.MAX_VALUE) }
                val shown = older.take(20)
                obj("notifications" to JSONArray(shown), "nextCursor" to if (older.size > shown.size) shown.last().id() else null)
            }
        }
        server.handlers["notifications.read"] = { call ->
            val ids = call.input.ids("ids")
            for (row in notifications) if (row.id("userId") == call.userId && row.id() in ids && !row.optBoolean("read"))
                row.put("read", true).put("readAt", System.currentTimeMillis())
            obj("ids" to JSONArray(ids))
        }
    }

    /** Called as a message is stored: a notification for each of the conversation's [members] that it is meant for. */
    fun add(message: JSONObject, channel: JSONObject, members: List<Int>) {
        for (member in members - message.id("userId")) {
            val replied = message.optJSONObject("replyTo")?.id("userId") == member
            val title = when {
                channel.optBoolean("isDm") -> "Direct message"
                replied -> "Reply in #${channel.s("name")}"
                member in message.ids("mentionedUserIds") -> "Mention in #${channel.s("name")}"
                else -> continue
            }
            val row = obj("id" to nextId++, "userId" to member, "title" to title, "body" to server.messages.text(message),
                "authorId" to message.id("userId"), "messageId" to message.id(), "channelId" to channel.id(),
                "parentMessageId" to message.id("parentMessageId"), "createdAt" to message.optLong("createdAt"), "read" to false, "readAt" to null)
            notifications += row
            server.publish(member, "notifications.onNew", row)
        }
    }
}
