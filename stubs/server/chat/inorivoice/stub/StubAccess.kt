// The stub server's roles and channel permissions, seeded: account roles ({id, name, permissions, position, default})
// that each user's roleIds name, shared by every community, and channel rows ({channelId, roleId or userId or neither
// for everyone, permission, allow}) that override them in one channel. StubRoles edits both.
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

    /**
     * Whether userId holds permission in channelId: no one timed out sends; the community's owner holds every one; a
     * user's row beats a role's, which beats the everyone row (no userId nor roleId); a private channel is hidden
     * but from those a row lets in; else the roles' lists.
     */
    fun allowed(userId: Int, channelId: Int, permission: String): Boolean {
        val channel = server.channels.find { it.id() == channelId } ?: JSONObject()
        if (permission == "SEND_MESSAGES" && server.admin.timedOut(userId, channel.id("communityId"))) return false
        val roleIds = server.user(userId).ids("roleIds")
        if (owns(userId, channel.id("communityId"))) return true
        val rows = channelPermissions.filter { it.id("channelId") == channelId && it.s("permission") == permission }
        val row = rows.find { it.id("userId") == userId } ?: rows.find { it.id("roleId") in roleIds }
            ?: rows.find { it.id("userId") == 0 && it.id("roleId") == 0 }
        if (row == null && permission == "VIEW_CHANNEL" && channel.optBoolean("private")) return false
        return row?.optBoolean("allow") ?: granted(userId, channel.id("communityId"), permission)
    }

    /** Whether userId holds permission in communityId: the owner holds every one, role 1 sends (as the app's messageAccess has it); else its roles' lists. */
    fun granted(userId: Int, communityId: Int, permission: String): Boolean {
        val roleIds = server.user(userId).ids("roleIds")
        return owns(userId, communityId) || permission == "SEND_MESSAGES" && 1 in roleIds || roles.any { it.id() in roleIds && permission in strings(it.optJSONArray("permissions")) }
    }

    fun owns(userId: Int, communityId: Int): Boolean = server.communities.any { it.id() == communityId && it.id("ownerId") == userId }

    /** userId's permissions in each channel, as communities.sync sends them: {channelId: {permissions: {NAME: bool}}}. */
    fun effective(userId: Int, channelIds: List<Int>): JSONObject = JSONObject().apply {
        for (channel in channelIds) put(channel.toString(), obj("permissions" to JSONObject(CHANNEL_PERMISSIONS.associateWith { allowed(userId, channel, it) })))
    }

    companion object {
        /** What a channel's overrides set (the app's channel permissions sheet lists the same). */
        val CHANNEL_PERMISSIONS = listOf("VIEW_CHANNEL", "SEND_MESSAGES", "JOIN", "SPEAK", "SHARE_SCREEN", "WEBCAM")
    }
}
