/*
 * Sets the engine's media node from the join reply's mediaNode id, defaulting to "tokyo" when
 * missing or empty.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal fun VoiceEngine.applyMediaNode(joined: JSONObject) {
    node = joined.optJSONObject("mediaNode")?.s("id")?.takeIf { it.isNotEmpty() } ?: "tokyo"
}
