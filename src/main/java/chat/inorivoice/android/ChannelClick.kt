/*
 * Click handler that opens the model's channel for the wrapped channel JSON's id.
 */
package chat.inorivoice.android

import org.json.JSONObject

class ChannelClick(
    private val model: InoriModel,
    private val ch: JSONObject,
) {
    operator fun invoke() {
        model.openChannel(ch.id())
    }
}
