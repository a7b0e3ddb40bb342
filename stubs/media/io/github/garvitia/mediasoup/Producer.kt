// Plain stand-in for the native mediasoup client's Producer and Consumer: they hold their ids and
// track; getStats() gives WebRTC-style stats JSON text whose audio level is non-zero while an
// audio track is enabled.
package io.github.garvitia.mediasoup

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack

class Producer internal constructor(val id: String, private val track: MediaStreamTrack) {
    interface Listener {
        fun onTransportClose(producer: Producer)
    }

    fun getStats(): String = stats("media-source", track)

    fun close() {}

    fun dispose() {}
}

class Consumer internal constructor(val id: String, val producerId: String, val track: MediaStreamTrack) {
    interface Listener {
        fun onTransportClose(consumer: Consumer)
    }

    fun getStats(): String = stats("inbound-rtp", track)

    fun close() {}

    fun dispose() {}
}

private fun stats(type: String, track: MediaStreamTrack): String {
    val report = JSONObject().put("type", type).put("kind", if (track is AudioTrack) "audio" else "video")
    // The level is a fixed 0.25 while the track is enabled, unlike real stats, which measure the
    // audio.
    if (track is AudioTrack) report.put("audioLevel", if (track.enabled()) 0.25 else 0.0)
    return JSONArray().put(report).toString()
}
