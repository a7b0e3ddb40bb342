/*
 * Keeps one pending send id per destination, so a message resent with unchanged content gets the
 * same id. setAccount ties the state to a server and user and loads up to 32 saved entries through
 * load. identify hashes the content and either returns the stored id or makes a new one. complete
 * drops an entry only while its id still matches. Each change is written back through save once an
 * account is set.
 */
package chat.inorivoice.android

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class MessageSendAttempts(
    private val load: (String) -> String? = { null },
    private val save: (String, String) -> Unit = { _, _ -> }
) {
    private data class Attempt(val payload: String, val id: String)
    private val attempts = mutableMapOf<String, Attempt>()
    private var scope = ""

    fun setAccount(server: String, userId: Int) {
        val value = "${server.trimEnd('/')}:$userId"
        // Calling again with the same account keeps the in-memory attempts and does not reload
        // them.
        if (scope == value) return
        clear()
        scope = value
        // Malformed stored JSON or a bad entry ends loading early, but entries read before the
        // failure stay.
        runCatching {
            val data = JSONObject(load(scope) ?: "{}")
            data.keys().asSequence().take(32).forEach { destination ->
                val item = data.getJSONObject(destination)
                val id = item.getString("id")
                val payload = item.getString("payload")
                // Only 64-char lowercase hex digests and ids whose UUID parse round-trips
                // unchanged are accepted.
                if (payload.matches(Regex("[0-9a-f]{64}")) && UUID.fromString(id).toString() == id)
                    attempts[destination] = Attempt(payload, id)
            }
        }
    }

    // Reuses the stored id while the message content (without its client id) stays the same.
    fun identify(destination: String, input: JSONObject): String {
        // The copy through toString leaves the caller's object intact when clientMessageId is
        // removed.
        val value = JSONObject(input.toString()).apply { remove("clientMessageId") }.toString()
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
        attempts[destination]?.takeIf { it.payload == digest }?.let { return it.id }
        // Capped at 32; a new destination evicts the oldest inserted one first.
        if (destination !in attempts && attempts.size >= 32) attempts.remove(attempts.keys.first())
        return UUID.randomUUID().toString().also {
            attempts[destination] = Attempt(digest, it)
            persist()
        }
    }

    fun complete(destination: String, id: String) {
        if (attempts[destination]?.id == id) {
            attempts.remove(destination)
            persist()
        }
    }

    fun clear() {
        attempts.clear()
        scope = ""
    }

    private fun persist() {
        // Nothing is saved before setAccount or after clear.
        if (scope.isEmpty()) return
        val data = JSONObject().apply {
            attempts.forEach { (destination, attempt) ->
                put(destination, obj("payload" to attempt.payload, "id" to attempt.id))
            }
        }
        // Save failures are ignored, and the in-memory state stays as it is.
        runCatching { save(scope, data.toString()) }
    }
}
