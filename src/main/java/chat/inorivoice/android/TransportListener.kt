/*
 * Receive-transport listener that forwards the DTLS connect to the server and turns
 * connection-state changes into health updates, ignoring events for a stale lifecycle ticket.
 */
package chat.inorivoice.android

import io.github.garvitia.mediasoup.RecvTransport
import io.github.garvitia.mediasoup.Transport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

internal class TransportListener(
    private val engine: VoiceEngine,
    private val ticket: Long,
) : RecvTransport.Listener {
    override fun onConnect(transport: Transport, dtlsParameters: String) {
        // runBlocking holds the transport's callback thread until the connect mutate returns.
        runBlocking {
                engine.lifecycle.check(ticket)
                engine.mediaMutate("voice.connectConsumerTransport", obj("dtlsParameters" to JSONObject(dtlsParameters)))
        }
    }

    override fun onConnectionStateChange(transport: Transport, newState: String) {
        if (engine.lifecycle.current(ticket)) {
            engine.health.update(false, newState)
            engine.scope.launch(Dispatchers.Main) {
                // The check is repeated on main because the ticket may be superseded before the
                // launched block runs.
                if (engine.lifecycle.current(ticket)) {
                    engine.state(engine.health.presentation())
                }
            }
        }
    }
}
