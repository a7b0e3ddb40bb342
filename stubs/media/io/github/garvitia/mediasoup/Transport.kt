// Plain stand-in for the native mediasoup client's transports: nothing is sent. As the real library
// does, the first produce or consume calls the listener's onConnect with placeholder DTLS parameters
// (then reports "connected"), and produce asks the listener's onProduce for the producer's id. The
// callbacks run on the calling thread. failOpen() is a test hook: every open transport reports "failed".
package io.github.garvitia.mediasoup

import java.util.concurrent.CopyOnWriteArraySet
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

abstract class Transport internal constructor(val id: String, private val listener: Listener) {
    interface Listener {
        fun onConnect(transport: Transport, dtlsParameters: String)
        fun onConnectionStateChange(transport: Transport, newState: String)
    }

    private var connected = false

    init {
        open += this
    }

    internal fun connectOnce() {
        if (connected) return
        connected = true
        listener.onConnect(this, """{"role":"client","fingerprints":[]}""")
        listener.onConnectionStateChange(this, "connected")
    }

    /**
     * Closing only drops the transport from the set failOpen uses; its producers and consumers
     * stay open, unlike the real client, which closes them.
     */
    fun close() {
        open -= this
    }

    fun dispose() {}

    companion object {
        private val open = CopyOnWriteArraySet<Transport>()

        /** Test hook: each open transport reports "failed", as a lost media path would. */
        fun failOpen() = open.forEach { it.listener.onConnectionStateChange(it, "failed") }
    }
}

class SendTransport internal constructor(private val listener: Listener, id: String) : Transport(id, listener) {
    interface Listener : Transport.Listener {
        fun onProduce(transport: Transport, kind: String, rtpParameters: String, appData: String?): String
        fun onProduceData(transport: Transport, sctpStreamParameters: String, label: String, protocol: String, appData: String?): String
    }

    /**
     * encodings and codecOptions are ignored; the real client applies them to what it sends.
     */
    fun produce(listener: Producer.Listener, track: MediaStreamTrack, encodings: List<Any>? = null, codecOptions: String? = null): Producer {
        connectOnce()
        val kind = if (track is AudioTrack) "audio" else "video"
        return Producer(this.listener.onProduce(this, kind, """{"codecs":[],"encodings":[{}]}""", "{}"), track)
    }
}

class RecvTransport internal constructor(listener: Listener, id: String) : Transport(id, listener) {
    interface Listener : Transport.Listener

    fun consume(listener: Consumer.Listener, id: String, producerId: String, kind: String, rtpParameters: String): Consumer {
        connectOnce()
        return Consumer(id, producerId, if (kind == "audio") AudioTrack() else VideoTrack())
    }
}
