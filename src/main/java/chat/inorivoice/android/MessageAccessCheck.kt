/*
 * Decides whether the current user may post in a channel from the bootstrap data. It checks the
 * account level through roles first, then the channel's own permission flags. Each level is
 * three-valued, and only a known denial, or a known grant at both levels, gives a definite answer.
 */
package chat.inorivoice.android

import org.json.JSONObject

/** ALLOWED only when both account and channel send permissions are known to be granted. */
fun messageAccess(bootstrap: JSONObject, user: JSONObject, channel: Int): MessageAccess {
    val roleIds = user.optJSONArray("roleIds")
    val roleRows = bootstrap.optJSONArray("roles")
    // true: account may send, false: account known denied, null: unknown
    val accountAllowed: Boolean? = if (roleIds != null && roleRows != null) {
        // optInt turns a non-numeric role id into 0.
        val userRoleIds = (0 until roleIds.length()).map(roleIds::optInt).toSet()
        val userRoles = bootstrap.rows("roles").filter { it.id() in userRoleIds }
        when {
            // Role id 1 grants sending whatever its permission list says.
            1 in userRoleIds -> true
            // Example: with held roles {2, 3}, role 2 listing only "READ" and role 3 without a
            // permissions array, nothing grants, both roles are found, but one list is missing, so
            // the result is null.
            userRoles.any { "SEND_MESSAGES" in strings(it.optJSONArray("permissions")) } -> true
            // Denial needs every held role found with a permission list; any gap leaves it
            // unknown.
            userRoles.map { it.id() }.toSet() == userRoleIds ->
                if (userRoles.all { it.optJSONArray("permissions") != null }) false else null
            else -> null
        }
    } else {
        null
    }
    // Account denial is reported before any channel check.
    if (accountAllowed == false) return MessageAccess.ACCOUNT_DENIED
    // Channel entries are keyed by the channel id as a string.
    val channelPermissions = bootstrap.optJSONObject("channelPermissions")
        ?.optJSONObject(channel.toString())?.optJSONObject("permissions")
    // Only an explicit false denies; an absent key does not.
    if (channelPermissions != null &&
        channelPermissions.has("VIEW_CHANNEL") &&
        !channelPermissions.optBoolean("VIEW_CHANNEL")
    ) return MessageAccess.CHANNEL_DENIED
    if (channelPermissions != null &&
        channelPermissions.has("SEND_MESSAGES") &&
        !channelPermissions.optBoolean("SEND_MESSAGES")
    ) return MessageAccess.CHANNEL_DENIED
    // Both channel keys must be literally true, so an absent key yields UNKNOWN.
    return if (accountAllowed == true && channelPermissions?.opt("VIEW_CHANNEL") == true &&
        channelPermissions.opt("SEND_MESSAGES") == true) {
        // An account grant with no entry for this channel falls to UNKNOWN, not ALLOWED.
        MessageAccess.ALLOWED
    } else MessageAccess.UNKNOWN
}
