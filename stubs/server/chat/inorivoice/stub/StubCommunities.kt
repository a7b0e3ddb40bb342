// The stub server's community administration: settings (name, description, accent, discovery, icon and banner files),
// rules with their revision and each member's acceptance, timeouts, leaving, categories and channels. Each write checks
// the caller's rights (StubAccess.granted) and refuses with FORBIDDEN; each change is pushed on communities.onChange to
// the community's members, whose app reloads the structure.
package chat.inorivoice.stub

import chat.inorivoice.android.id
import chat.inorivoice.android.obj
import chat.inorivoice.android.s
import org.json.JSONArray
import org.json.JSONObject

class StubCommunities(private val server: StubServer) {
    /** communityId → userId → the rules revision that member accepted. */
    private val accepted = mutableMapOf<Int, MutableMap<Int, Int>>()
    /** communityId → userId → when that member's timeout ends (epoch ms). */
    private val timeouts = mutableMapOf<Int, MutableMap<Int, Long>>()

    init {
        server.handlers["communities.update"] = { call ->
            val community = manage(call.userId, call.input.id("communityId"), "MANAGE_SETTINGS")
            for (key in listOf("name", "description", "accent", "isDiscoverable")) if (call.input.has(key)) community.put(key, call.input.get(key))
            if (community.s("name").isBlank()) fail("BAD_REQUEST", "A community needs a name")
            for (key in listOf("icon", "banner")) if (call.input.has(key)) community.put(key, server.files.row(call.input.s(key)))
            changed(community)
        }
        server.handlers["communities.policy"] = { call ->
            val community = member(call.userId, call.input.id("communityId"))
            obj("rules" to community.s("rules"), "rulesRevision" to community.optInt("rulesRevision"),
                "acceptedRulesRevision" to (accepted[community.id()]?.get(call.userId) ?: 0),
                "timeoutUntil" to (timeouts[community.id()]?.get(call.userId) ?: 0L),
                "permissions" to server.access.effective(call.userId, server.channels.filter { it.id("communityId") == community.id() }.map { it.id() }))
        }
        server.handlers["communities.rules.update"] = { call ->
            val community = manage(call.userId, call.input.id("communityId"), "MANAGE_SETTINGS")
            changed(community.put("rules", call.input.s("rules")).put("rulesRevision", community.optInt("rulesRevision") + 1))
        }
        server.handlers["communities.rules.accept"] = { call ->
            val community = member(call.userId, call.input.id("communityId"))
            if (call.input.optInt("revision") != community.optInt("rulesRevision")) fail("CONFLICT", "The rules have changed")
            accepted.getOrPut(community.id()) { mutableMapOf() }[call.userId] = community.optInt("rulesRevision")
            copy(community)
        }
        server.handlers["communities.timeouts.set"] = { call ->
            val community = manage(call.userId, call.input.id("communityId"), "MANAGE_USERS")
            val target = server.roles.outranks(call.userId, community.id(), call.input.id("userId"))
            val minutes = call.input.optLong("minutes")
            val until = timeouts.getOrPut(community.id()) { mutableMapOf() }
            if (minutes <= 0) until.remove(target) else until[target] = System.currentTimeMillis() + minutes * 60_000
            changed(community)
        }
        server.handlers["communities.leave"] = { call ->
            val community = member(call.userId, call.input.id("communityId"))
            if (community.id("ownerId") == call.userId) fail("FORBIDDEN", "Transfer ownership before leaving")
            changed(community.put("memberIds", JSONArray(community.ids("memberIds") - call.userId)))
        }
        server.handlers["categories.add"] = { call ->
            val community = manage(call.userId, call.input.id("communityId"), "MANAGE_CHANNELS")
            server.categories += obj("id" to next(server.categories), "communityId" to community.id(), "name" to named(call.input),
                "position" to server.categories.count { it.id("communityId") == community.id() })
            changed(community)
        }
        server.handlers["categories.update"] = { call -> category(call).put("name", named(call.input)).also { changed(it) } }
        server.handlers["categories.delete"] = { call ->
            val category = category(call)
            server.categories.remove(category)
            server.channels.removeAll { it.id("categoryId") == category.id() }
            changed(category)
        }
        server.handlers["categories.addChannel"] = { call ->
            val category = category(call)
            val type = call.input.s("type", "TEXT")
            val row = obj("id" to next(server.channels), "communityId" to category.id("communityId"), "categoryId" to category.id(),
                "name" to named(call.input), "topic" to call.input.s("topic"), "type" to type, "isDm" to false, "private" to false,
                "slowModeSeconds" to 0, "position" to server.channels.count { it.id("categoryId") == category.id() })
            server.channels += row
            changed(row)
        }
        server.handlers["channels.update"] = { call ->
            val channel = channel(call)
            val input = call.input
            val categoryId = input.id("categoryId")
            if (categoryId != 0 && server.categories.none { it.id() == categoryId && it.id("communityId") == channel.id("communityId") })
                fail("BAD_REQUEST", "No such category in this community")
            channel.put("name", named(input)).put("categoryId", categoryId).put("topic", input.s("topic")).put("private", input.optBoolean("private"))
                .put("slowModeSeconds", input.optInt("slowModeSeconds")).put("forumRequireTag", input.optBoolean("forumRequireTag"))
                .put("forumTags", input.optJSONArray("forumTags") ?: JSONArray())
            changed(channel)
        }
        server.handlers["channels.delete"] = { call -> channel(call).also { server.channels.remove(it); changed(it) } }
    }

    fun timedOut(userId: Int, communityId: Int): Boolean = (timeouts[communityId]?.get(userId) ?: 0L) > System.currentTimeMillis()

    /** The community, when userId is one of its members. */
    fun member(userId: Int, communityId: Int): JSONObject =
        (server.communities.find { it.id() == communityId } ?: fail("NOT_FOUND", "Community not found"))
            .also { if (userId !in it.ids("memberIds")) fail("FORBIDDEN", "Not a member of this community") }

    /** The community, when userId is a member holding permission there. */
    fun manage(userId: Int, communityId: Int, permission: String): JSONObject =
        member(userId, communityId).also { if (!server.access.granted(userId, communityId, permission)) fail("FORBIDDEN", "Missing permission $permission") }

    /** The community channel the input names, when the caller may manage its channels. */
    fun channel(call: StubServer.Call): JSONObject =
        (server.channels.find { it.id() == call.input.id("channelId") && !it.optBoolean("isDm") } ?: fail("NOT_FOUND", "Channel not found"))
            .also { manage(call.userId, it.id("communityId"), "MANAGE_CHANNELS") }

    private fun category(call: StubServer.Call): JSONObject =
        (server.categories.find { it.id() == call.input.id("categoryId") } ?: fail("NOT_FOUND", "Category not found"))
            .also { manage(call.userId, it.id("communityId"), "MANAGE_CHANNELS") }

    private fun named(input: JSONObject): String = input.s("name").trim().ifEmpty { fail("BAD_REQUEST", "A name is needed") }

    private fun next(rows: List<JSONObject>): Int = (rows.maxOfOrNull { it.id() } ?: 0) + 1

    /** Tells the members of the community a row belongs to (or of the community itself) that it changed; answers the row. */
    fun changed(row: JSONObject): JSONObject {
        val community = server.communities.find { it.id() == (row.id("communityId").takeIf { it != 0 } ?: row.id()) }
        community?.ids("memberIds")?.forEach { server.publish(it, "communities.onChange", obj("communityId" to community.id())) }
        return copy(row)
    }
}
