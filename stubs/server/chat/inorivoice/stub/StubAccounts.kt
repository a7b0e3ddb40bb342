// The stub server's accounts: the caller's own profile (name, bio, colour, and uploaded files as avatar and
// background), privacy choices, password, bot application and account deletion, which ends the user's sessions.
package chat.inorivoice.stub

import chat.inorivoice.android.s
import chat.inorivoice.stub.StubServer.Call
import org.json.JSONArray
import org.json.JSONObject

class StubAccounts(private val server: StubServer) {
    init {
        server.handlers["users.updateProfile"] = ::updateProfile
        server.handlers["users.updatePrivacy"] = ::updatePrivacy
        server.handlers["users.changePassword"] = ::changePassword
        server.handlers["users.applyBot"] = ::applyBot
        server.handlers["users.deleteAccount"] = ::deleteAccount
    }

    /** Sets the fields given; avatar and background name an uploaded file by its id. Answers the user as shown. */
    private fun updateProfile(call: Call): JSONObject {
        val user = server.user(call.userId)
        if (call.input.has("name")) user.put("name", call.input.s("name").trim().ifEmpty { fail("BAD_REQUEST", "Enter a nickname") })
        for (key in listOf("bio", "profileColor")) if (call.input.has(key)) user.put(key, call.input.s(key))
        for (key in listOf("avatar", "background")) if (call.input.has(key)) user.put(key, server.files.row(call.input.s(key)))
        return server.shown(user)
    }

    /** Who may send friend requests and direct messages: everyone, friends or nobody. */
    private fun updatePrivacy(call: Call): JSONObject {
        val user = server.user(call.userId)
        for (key in listOf("friendRequests", "directMessages")) if (call.input.has(key)) user.put(key, call.input.s(key))
        return server.shown(user)
    }

    private fun changePassword(call: Call): Boolean {
        val user = server.user(call.userId)
        if (call.input.s("currentPassword") != user.s("password")) fail("FORBIDDEN", "Wrong current password")
        user.put("password", call.input.s("newPassword").ifEmpty { fail("BAD_REQUEST", "Enter a new password") })
        return true
    }

    /** Files an application to run a bot; one at a time. */
    private fun applyBot(call: Call): Boolean {
        val user = server.user(call.userId)
        if (user.has("botApplication")) fail("CONFLICT", "Your application is being reviewed")
        user.put("botApplication", call.input.s("reason").trim().ifEmpty { fail("BAD_REQUEST", "Say what the bot is for") })
        return true
    }

    /** Removes the caller, confirmed by their password, and ends every session of theirs. */
    private fun deleteAccount(call: Call): Boolean {
        val user = server.user(call.userId)
        if (call.input.s("password") != user.s("password")) fail("FORBIDDEN", "Wrong password")
        server.users.remove(user)
        // Nowhere a member or a friend any more.
        (server.communities + server.channels).filter { it.has("memberIds") }.forEach { it.put("memberIds", JSONArray(it.ids("memberIds") - call.userId)) }
        server.friends.friendships.removeAll { call.userId in it }
        server.tokens.values.removeAll { it == call.userId }
        return true
    }
}
