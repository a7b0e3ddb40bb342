/*
 * Calls the model's joinVoice with id(ch); being suspend, it must run inside a coroutine.
 */
package chat.inorivoice.android

import org.json.JSONObject

private suspend fun joinVoiceFromSheet(model: InoriModel, ch: JSONObject) {
    model.joinVoice(id(ch))
}
