/*
 * Serializes a forum tag draft to JSON, trimming only the name.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal data class ForumTagDraft(val id: String, val name: String, val moderated: Boolean) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name.trim())
        .put("moderated", moderated)
}
