// The stub server's roles and channel permissions, seeded: account roles ({id, name, permissions}) that each user's
// roleIds name, and channel rows ({channelId, roleId or userId, permission, allow}) that override them in one channel.
package chat.inorivoice.stub

import chat.inorivoice.android.id
import chat.inorivoice.android.obj
import chat.inorivoice.android.rows
import chat.inorivoice.android.s
import chat.inorivoice.android.strings
import org.json.JSONObject

class StubAccess(private val server: StubServer) {
    val roles = rows(server.data.optJSONArray("roles")).toMutableList()
    val channelPermissions = rows(server.data.optJSONArray("channelPermissions")).toMutableList()

    /** Whether userId holds permission in channelId: role 1 holds every one; a user's row beats a role's; else the roles' lists. */
    fun allowed(userId: Int, channelId: Int, permission: String): Boolean {
        val roleIds = server.user(userId).ids("roleIds")
        if (1 in roleIds) return true
        val rows = channelPermissions.filter { it.id("channelId") == channelId && it.s("permission") == permission }
        val row = rows.find { it.id("userId") == userId } ?: rows.find { it.id("roleId") in roleIds }
        return row?.optBoolean("allow") ?: roles.any { it.id() in roleIds && permission in strings(it.optJSONArray("permissions")) }
    }

    /** userId's permissions in each channel, as communities.sync sends them: {channelId: {permissions: {NAME: bool}}}. */
    fun effective(userId: Int, channelIds: List<Int>): JSONObject = JSONObject().apply {
        for (channel in channelIds) put(channel.toString(), obj("permissions" to obj(
            "VIEW_CHANNEL" to allowed(userId, channel, "VIEW_CHANNEL"), "SEND_MESSAGES" to allowed(userId, channel, "SEND_MESSAGES"))))
    }
}
