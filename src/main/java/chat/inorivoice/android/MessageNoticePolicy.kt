/*
 * Decides whether an incoming message should raise a notice for this user under a notification
 * mode.
 */
package chat.inorivoice.android

import org.json.JSONObject

object MessageNoticePolicy {
    fun includes(mode: String, message: JSONObject, ownId: Int, direct: Boolean): Boolean {
        if (ownId <= 0 || message.id("userId") == ownId || mode == "none") return false
        // Any other mode, and every direct message, notifies; under mentions only a mention or a
        // reply to this user does.
        if (mode != "mentions" || direct) return true
        val mentions = message.optJSONArray("mentionedUserIds")
        if (mentions != null && (0 until mentions.length()).any { mentions.optInt(it) == ownId }) return true
        return message.optJSONObject("replyTo")?.id("userId") == ownId
    }
}
