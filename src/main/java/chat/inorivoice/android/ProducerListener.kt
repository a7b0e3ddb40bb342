/*
 * Producer listener whose transport-close callback deliberately does nothing.
 */
package chat.inorivoice.android

import io.github.garvitia.mediasoup.Producer

internal class ProducerListener : Producer.Listener {
    override fun onTransportClose(producer: Producer) = Unit
}
