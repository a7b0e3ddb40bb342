// The stub server's roles and their hierarchy, each member's rank, and the channel permission overrides. A member's
// level in a community is above every position when they own it, else the highest of their rank and their roles'
// positions. A manager (MANAGE_ROLES) changes only roles and members below their own level, gives positions and
// ranks below it, and grants only permissions they hold themselves.
package chat.inorivoice.stub

import chat.inorivoice.android.id
import chat.inorivoice.android.obj
import chat.inorivoice.android.rows
import chat.inorivoice.android.s
import chat.inorivoice.android.strings
import org.json.JSONArray
import org.json.JSONObject

class StubRoles(private val server: StubServer) {
    /** communityId → userId → that member's rank. */
    private val ranks = mutableMapOf<Int, MutableMap<Int, Int>>()
    private val roles get() = server.access.roles

    init {
        server.handlers["communities.roles.list"] = { call ->
            val community = server.admin.member(call.userId, call.input.id("communityId"))
            val members = community.ids("memberIds")
            obj("roles" to JSONArray(roles), "canManage" to server.access.granted(call.userId, community.id(), "MANAGE_ROLES"),
                "ownPosition" to level(call.userId, community.id()), "ownPermissions" to JSONArray(own(call.userId, community.id())),
                "supportedPermissions" to JSONArray(PERMISSIONS),
                "assignments" to JSONArray(members.flatMap { user -> server.user(user).ids("roleIds").map { obj("roleId" to it, "userId" to user) } }),
                "members" to JSONArray(members.map { obj("key" to "$it", "user" to "$it", "name" to server.user(it).s("name")) }),
                "profiles" to JSONArray(members.map { obj("user" to "$it", "name" to server.user(it).s("name"), "rank" to (ranks[community.id()]?.get(it) ?: 0)) }))
        }
        server.handlers["communities.roles.create"] = { call ->
            val community = manager(call)
            write(call, community, obj("id" to roles.maxOf { it.id() } + 1, "default" to false, "permissions" to JSONArray())).also { roles += it }
        }
        server.handlers["communities.roles.update"] = { call -> manager(call).let { write(call, it, role(call, it)) } }
        server.handlers["communities.roles.delete"] = { call ->
            val community = manager(call)
            val role = role(call, community)
            if (role.optBoolean("default")) fail("FORBIDDEN", "The default role can't be deleted")
            roles.remove(role)
            server.users.forEach { it.put("roleIds", JSONArray(it.ids("roleIds") - role.id())) }
            server.access.channelPermissions.removeAll { it.id("roleId") == role.id() }
            server.admin.changed(community)
        }
        server.handlers["communities.roles.assign"] = { call ->
            val community = manager(call)
            val role = role(call, community)
            val user = server.user(outranks(call.userId, community.id(), call.input.id("userId")))
            val held = user.ids("roleIds") - role.id()
            user.put("roleIds", JSONArray(if (call.input.optBoolean("assigned")) held + role.id() else held))
            server.admin.changed(community)
        }
        server.handlers["communities.member.rank.set"] = { call ->
            val community = manager(call)
            val target = outranks(call.userId, community.id(), call.input.s("user").toIntOrNull() ?: 0)
            val rank = call.input.optInt("rank")
            if (rank !in 0 until level(call.userId, community.id())) fail("FORBIDDEN", "A rank must be below your own level")
            ranks.getOrPut(community.id()) { mutableMapOf() }[target] = rank
            server.admin.changed(community)
        }
        server.handlers["channels.permissions"] = { call ->
            val rows = server.access.channelPermissions.filter { it.id("channelId") == server.admin.channel(call).id() }
            obj("detail" to obj(
                "everyonePermissions" to JSONArray(rows.filter { it.id("roleId") == 0 && it.id("userId") == 0 }),
                "communityRolePermissions" to JSONArray(rows.filter { it.id("roleId") != 0 }.map { copy(it).put("communityRoleId", it.id("roleId")) }),
                "userPermissions" to JSONArray(rows.filter { it.id("userId") != 0 }),
                "communityRoles" to JSONArray(roles.map { obj("id" to it.id(), "name" to it.s("name")) })))
        }
        // One target's overrides replace its old ones in the channel; a null allow (Inherit) leaves none.
        server.handlers["channels.updatePermissions"] = { call ->
            val channel = server.admin.channel(call)
            val roleId = call.input.id("communityRoleId")
            val userId = call.input.id("userId")
            server.access.channelPermissions.removeAll { it.id("channelId") == channel.id() && it.id("roleId") == roleId && it.id("userId") == userId }
            for (row in rows(call.input.optJSONArray("overrides")).filter { !it.isNull("allow") })
                server.access.channelPermissions += obj("channelId" to channel.id(), "roleId" to roleId, "userId" to userId, "permission" to row.s("permission"), "allow" to row.optBoolean("allow"))
            server.admin.changed(channel)
        }
    }

    /** userId's level in communityId. */
    fun level(userId: Int, communityId: Int): Int = if (server.access.owns(userId, communityId)) OWNER
        else (roles.filter { it.id() in server.user(userId).ids("roleIds") }.map { it.optInt("position") } + (ranks[communityId]?.get(userId) ?: 0)).max()

    /** target, when it's a member ranking below userId. */
    fun outranks(userId: Int, communityId: Int, target: Int): Int {
        server.admin.member(target, communityId)
        if (level(target, communityId) >= level(userId, communityId)) fail("FORBIDDEN", "That member ranks at or above you")
        return target
    }

    /** What userId may grant in communityId: what it holds there (StubAccess.granted). */
    private fun own(userId: Int, communityId: Int): List<String> = PERMISSIONS.filter { server.access.granted(userId, communityId, it) }

    private fun manager(call: StubServer.Call): JSONObject = server.admin.manage(call.userId, call.input.id("communityId"), "MANAGE_ROLES")

    /** The role the input names, when it ranks below the caller. */
    private fun role(call: StubServer.Call, community: JSONObject): JSONObject =
        (roles.find { it.id() == call.input.id("roleId") } ?: fail("NOT_FOUND", "Role not found"))
            .also { if (it.optInt("position") >= level(call.userId, community.id())) fail("FORBIDDEN", "That role ranks at or above you") }

    /** Writes the role fields the input holds: its position stays below the caller's level, and what it newly grants is the caller's own. */
    private fun write(call: StubServer.Call, community: JSONObject, role: JSONObject): JSONObject {
        val input = call.input
        if (input.s("name", role.s("name")).isBlank()) fail("BAD_REQUEST", "A role needs a name")
        if (input.optInt("position", role.optInt("position")) !in 1 until level(call.userId, community.id()))
            fail("FORBIDDEN", "A role's position must be below your own")
        val added = strings(input.optJSONArray("permissions")) - strings(role.optJSONArray("permissions")).toSet()
        added.find { it !in own(call.userId, community.id()) }?.let { fail("FORBIDDEN", "You can't grant $it") }
        for (key in listOf("name", "color", "position", "hoist", "mentionable", "permissions", "channelPermissions")) if (input.has(key)) role.put(key, input.get(key))
        server.admin.changed(community)
        return role
    }

    companion object {
        /** A level above every role's position (positions run to 1,000,000). */
        const val OWNER = 1_000_001
        /** The permissions a role may hold, all checked somewhere. */
        val PERMISSIONS = listOf("VIEW_CHANNEL", "SEND_MESSAGES", "MANAGE_MESSAGES", "MANAGE_CHANNELS", "MANAGE_ROLES", "MANAGE_USERS", "MANAGE_SETTINGS")
    }
}
