// The stub server's user data: each account's drafts, one per channel or thread ({channelId, parentMessageId, content,
// title, revision}), and its preferences ({key, value, revision}). A save names the revision it was based on; one
// based on an older revision than the server's is refused as CONFLICT.
package chat.inorivoice.stub

import chat.inorivoice.android.id
import chat.inorivoice.android.obj
import chat.inorivoice.android.s
import org.json.JSONArray
import org.json.JSONObject

class StubUserData(private val server: StubServer) {
    val drafts = mutableMapOf<Int, MutableList<JSONObject>>()
    val preferences = mutableMapOf<Int, MutableList<JSONObject>>()

    init {
        server.handlers["userData.get"] = { call ->
            obj("drafts" to JSONArray(drafts[call.userId].orEmpty()), "preferences" to JSONArray(preferences[call.userId].orEmpty()))
        }
        server.handlers["userData.saveDraft"] = { call ->
            val input = call.input
            val channel = server.messages.channel(call.userId, input.id("channelId")).id()
            val mine = drafts.getOrPut(call.userId) { mutableListOf() }
            val row = mine.find { it.id("channelId") == channel && it.id("parentMessageId") == input.id("parentMessageId") }
            val revision = row?.optInt("revision") ?: 0
            if (input.optInt("expectedRevision") != revision) fail("CONFLICT", "The draft was changed elsewhere")
            row?.let { mine -= it }
            obj("channelId" to channel, "parentMessageId" to input.id("parentMessageId"), "content" to input.s("content"),
                "title" to input.s("title"), "revision" to revision + 1).also { mine += it }
        }
        server.handlers["userData.savePreference"] = { call ->
            val mine = preferences.getOrPut(call.userId) { mutableListOf() }
            val row = mine.find { it.s("key") == call.input.s("key") }
            val revision = row?.optInt("revision") ?: 0
            if (call.input.optInt("expectedRevision") != revision) fail("CONFLICT", "The preference was changed elsewhere")
            row?.let { mine -= it }
            obj("key" to call.input.s("key"), "value" to call.input.opt("value"), "revision" to revision + 1).also { mine += it }
        }
    }
}
