/*
 * Stores the distinct user ids from a viewers result and marks the viewer list available.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class ScreenViewersUpdate(
    private val engine: VoiceEngine,
    private val result: JSONObject,
) {
    suspend fun run() {
        engine.screenViewers = rows(result, "viewers").map { id(it, "userId") }.distinct()
        engine.viewersAvailable = true
    }
}
