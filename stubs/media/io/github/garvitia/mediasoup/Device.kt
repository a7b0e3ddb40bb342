// Plain stand-in for the native mediasoup client's Device: load() keeps the router's RTP
// capabilities JSON, which rtpCapabilities reports back as JSON text; it creates the stand-in
// transports, which keep their listener.
package io.github.garvitia.mediasoup

import org.json.JSONObject
import org.webrtc.PeerConnectionFactory

class Device(factory: PeerConnectionFactory) {
    private var capabilities: String? = null

    val rtpCapabilities: String get() = checkNotNull(capabilities) { "Device not loaded" }

    fun load(routerRtpCapabilities: String) {
        capabilities = JSONObject(routerRtpCapabilities).toString()
    }

    /**
     * The ICE and DTLS arguments are ignored, unlike the real client, which builds its connection
     * from them.
     */
    fun createSendTransport(
        listener: SendTransport.Listener, id: String, iceParameters: String, iceCandidates: String, dtlsParameters: String,
    ): SendTransport = SendTransport(listener, id)

    fun createRecvTransport(
        listener: RecvTransport.Listener, id: String, iceParameters: String, iceCandidates: String, dtlsParameters: String,
    ): RecvTransport = RecvTransport(listener, id)

    fun dispose() {}
}
