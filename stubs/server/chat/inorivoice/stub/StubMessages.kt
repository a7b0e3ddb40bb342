// The stub server's messages: a channel's messages and a thread's, a page at a time; mention targets; sending (a
// repeated clientMessageId posts once; a forum post carries its forumTitle; a locked thread takes replies from
// managers only), editing, deleting, reactions, a stand-in translation (the text tagged with the target language: no translation service is had), a channel's search, and pins. New, edited and
// deleted messages are pushed to the conversation's members on messages.onNew, messages.onEdit and messages.onDelete.
// Each member's unread count per channel grows with others' new messages there and clears when they load its latest
// page.
package chat.inorivoice.stub

import chat.inorivoice.android.id
import chat.inorivoice.android.obj
import chat.inorivoice.android.rows
import chat.inorivoice.android.s
import chat.inorivoice.android.strings
import org.json.JSONArray
import org.json.JSONObject

class StubMessages(private val server: StubServer) {
    /** Every message, oldest first; a thread's replies carry their root's id as parentMessageId. */
    val messages = rows(server.data.optJSONArray("messages")).toMutableList()
    private var nextId = (messages.maxOfOrNull { it.id() } ?: 0) + 1
    /** userId → channelId → messages from others not yet read. */
    val unread = mutableMapOf<Int, MutableMap<Int, Int>>()

    init {
        server.handlers["messages.get"] = { call ->
            val channel = channel(call.userId, call.input.id("channelId")).id()
            if (call.input.id("beforeId") == 0) unread[call.userId]?.remove(channel)
            page(messages.filter { it.id("channelId") == channel && it.id("parentMessageId") == 0 }, call.input)
        }
        server.handlers["messages.getThread"] = { call ->
            val root = message(call.userId, call.input.id("messageId"))
            page(listOf(root) + messages.filter { it.id("parentMessageId") == root.id() }, call.input)
        }
        server.handlers["messages.getMentionTargets"] = { call ->
            val query = call.input.s("query").trim()
            JSONArray(members(channel(call.userId, call.input.id("channelId"))).map(server::user)
                .filter { it.s("name").contains(query, true) || it.s("username").contains(query, true) }.map(server::shown))
        }
        server.handlers["messages.send"] = ::send
        server.handlers["messages.edit"] = { call ->
            val row = own(call)
            if (call.input.s("content").isBlank()) fail("BAD_REQUEST", "A message needs text")
            row.put("content", call.input.s("content")).put("editedAt", System.currentTimeMillis())
            row.also { push("messages.onEdit", it) }
        }
        server.handlers["messages.delete"] = { call ->
            val row = own(call)
            messages -= row
            push("messages.onDelete", obj("id" to row.id(), "channelId" to row.id("channelId"), "parentMessageId" to row.id("parentMessageId")))
            messages.find { it.id() == row.id("parentMessageId") }?.let { it.put("replyCount", it.optInt("replyCount") - 1); push("messages.onEdit", it) }
            obj("id" to row.id())
        }
        server.handlers["messages.toggleReaction"] = ::toggleReaction
        server.handlers["messages.translate"] = { call ->
            val row = message(call.userId, call.input.id("messageId"))
            obj("text" to "[${call.input.s("target")}] " + text(row))
        }
        server.handlers["messages.search"] = { call ->
            val channel = channel(call.userId, call.input.id("channelId")).id()
            val query = call.input.s("query").trim()
            JSONArray(if (query.isEmpty()) emptyList() else messages.filter {
                it.id("channelId") == channel && (text(it).contains(query, true) || it.s("forumTitle").contains(query, true))
            })
        }
        server.handlers["messages.togglePin"] = { call ->
            val row = message(call.userId, call.input.id("messageId"))
            row.put("pinned", !row.optBoolean("pinned")).also { push("messages.onEdit", it) }
        }
        server.handlers["messages.getPinned"] = { call ->
            val channel = channel(call.userId, call.input.id("channelId")).id()
            JSONArray(messages.filter { it.id("channelId") == channel && it.optBoolean("pinned") })
        }
    }

    private fun send(call: StubServer.Call): JSONObject {
        val input = call.input
        val clientId = input.s("clientMessageId")
        messages.find { clientId.isNotEmpty() && it.s("clientMessageId") == clientId && it.id("userId") == call.userId }?.let { return it }
        val channel = channel(call.userId, input.id("channelId"))
        if (!server.access.allowed(call.userId, channel.id(), "SEND_MESSAGES")) fail("FORBIDDEN", "Missing permission SEND_MESSAGES")
        val parent = input.id("parentMessageId").takeIf { it > 0 }?.let { message(call.userId, it) }
        val replyTo = input.id("replyToId").takeIf { it > 0 }?.let { message(call.userId, it) }
        val files = strings(input.optJSONArray("fileIds")).map(server.files::row)
        if (input.s("content").isBlank() && files.isEmpty()) fail("BAD_REQUEST", "A message needs text or a file")
        if (parent != null && server.threads.state(parent.id()).optBoolean("locked") && !server.access.allowed(call.userId, channel.id(), "MANAGE_MESSAGES"))
            fail("FORBIDDEN", "The thread is locked")
        val row = obj(
            "id" to nextId++, "channelId" to channel.id(), "userId" to call.userId, "content" to input.s("content"),
            "createdAt" to System.currentTimeMillis(), "parentMessageId" to (parent?.id() ?: 0), "replyToId" to (replyTo?.id() ?: 0),
            "replyTo" to replyTo?.let { obj("id" to it.id(), "userId" to it.id("userId"), "content" to it.s("content")) },
            "replyCount" to 0, "files" to JSONArray(files), "reactions" to JSONArray(), "clientMessageId" to clientId,
            "mentionedUserIds" to JSONArray(Regex("data-user-id=\"(\\d+)\"").findAll(input.s("content")).map { it.groupValues[1].toInt() }.toList()),
            "forumTitle" to input.s("forumTitle").trim(),
        )
        messages += row
        for (member in members(channel) - call.userId) unread.getOrPut(member) { mutableMapOf() }.merge(channel.id(), 1) { a, b -> a + b }
        push("messages.onNew", row)
        server.notifications.add(row, channel, members(channel))
        parent?.let { it.put("replyCount", it.optInt("replyCount") + 1); push("messages.onEdit", it) }
        return row
    }

    /** Adds the caller to the message's reaction with that emoji, or takes them off it; an emptied reaction goes. */
    private fun toggleReaction(call: StubServer.Call): JSONObject {
        val row = message(call.userId, call.input.id("messageId"))
        val emoji = call.input.s("emoji")
        val reactions = rows(row.optJSONArray("reactions")).toMutableList()
        val reaction = reactions.find { it.s("emoji") == emoji } ?: obj("emoji" to emoji, "userIds" to JSONArray()).also { reactions += it }
        val userIds = reaction.ids("userIds").toMutableList()
        if (!userIds.remove(call.userId)) userIds += call.userId
        reaction.put("userIds", JSONArray(userIds))
        row.put("reactions", JSONArray(reactions.filter { it.ids("userIds").isNotEmpty() }))
        return row.also { push("messages.onEdit", it) }
    }

    /** Up to 50 rows before input's beforeId, oldest first, and the cursor for the rows before those (null at the start). */
    private fun page(rows: List<JSONObject>, input: JSONObject): JSONObject {
        val before = input.id("beforeId").takeIf { it > 0 } ?: Int.MAX_VALUE
        val older = rows.filter { it.id() < before }
        val shown = older.takeLast(50)
        return obj("messages" to JSONArray(shown), "cursor" to if (older.size > shown.size) obj("beforeId" to shown.first().id()) else null)
    }

    /** A conversation's members: a direct conversation's own, or its community's. */
    internal fun members(channel: JSONObject): List<Int> =
        if (channel.optBoolean("isDm")) channel.ids("memberIds")
        else server.communities.find { it.id() == channel.id("communityId") }?.ids("memberIds").orEmpty()

    internal fun text(row: JSONObject) = row.s("content").replace(Regex("<[^>]*>"), " ").trim()

    /** The channel, when userId may read it. */
    fun channel(userId: Int, id: Int): JSONObject {
        val channel = server.channels.find { it.id() == id } ?: fail("NOT_FOUND", "Channel not found")
        if (userId !in members(channel) || !server.access.allowed(userId, id, "VIEW_CHANNEL")) fail("FORBIDDEN", "Missing permission VIEW_CHANNEL")
        return channel
    }

    fun message(userId: Int, id: Int): JSONObject =
        (messages.find { it.id() == id } ?: fail("NOT_FOUND", "Message not found")).also { channel(userId, it.id("channelId")) }

    private fun own(call: StubServer.Call): JSONObject =
        message(call.userId, call.input.id("messageId")).also { if (it.id("userId") != call.userId) fail("FORBIDDEN", "Not your message") }

    private fun push(path: String, row: JSONObject) {
        val channel = server.channels.find { it.id() == row.id("channelId") } ?: return
        for (member in members(channel)) server.publish(member, path, row)
    }
}
