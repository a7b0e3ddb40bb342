package chat.inorivoice.android

import org.json.JSONObject

/** Input of voice.join. */
fun voiceJoinInput(channel: Int, mute: Boolean, deafen: Boolean, resumeOnly: Boolean): JSONObject =
    obj("channelId" to channel, "muted" to mute, "deafened" to deafen, "resumeOnly" to resumeOnly)
