/*
 * Adapts mediasoup send-transport callbacks to the engine for one session ticket. Connect and
 * produce callbacks block their calling thread with runBlocking, check the ticket, then send the
 * DTLS or RTP parameters to the server through mediaMutate. Connection-state changes update health
 * and post its presentation to the main thread. Data producers are rejected.
 */
package chat.inorivoice.android

import io.github.garvitia.mediasoup.SendTransport
import io.github.garvitia.mediasoup.Transport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

internal class VoiceEngineSendListener(
    private val engine: VoiceEngine,
    private val ticket: Long
) : SendTransport.Listener {
    override fun onConnect(transport: Transport, dtlsParameters: String) {
        runBlocking {
            engine.lifecycle.check(ticket)
            engine.mediaMutate("voice.connectProducerTransport", obj("dtlsParameters" to JSONObject(dtlsParameters)))
        }
    }
    override fun onConnectionStateChange(transport: Transport, newState: String) {
        if (engine.lifecycle.current(ticket)) {
            engine.health.update(true, newState)
            // The ticket is checked again on Main because the session can change between launch
            // and dispatch.
            engine.scope.launch(Dispatchers.Main) {
                if (engine.lifecycle.current(ticket)) engine.state(engine.health.presentation())
            }
        }
    }
    override fun onProduce(
        transport: Transport, kind: String, rtpParameters: String, appData: String?
    ): String = runBlocking {
        engine.lifecycle.check(ticket)
        engine.mediaMutate("voice.produce", obj(
            "transportId" to transport.id, "kind" to kind, "rtpParameters" to JSONObject(rtpParameters)
        )).toString()
    }
    override fun onProduceData(
        transport: Transport, sctpStreamParameters: String, label: String, protocol: String, appData: String?
    ): String = throw UnsupportedOperationException()
}
