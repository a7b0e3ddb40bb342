/*
 * Passes id(ch) to the model's suspending joinVoice, so callers need a coroutine.
 */
package chat.inorivoice.android

import org.json.JSONObject

private suspend fun joinVoiceFromPermission(model: InoriModel, ch: JSONObject) {
    model.joinVoice(id(ch))
}
