/*
 * Producer listener whose transport-close callback does nothing.
 */
package chat.inorivoice.android

import io.github.garvitia.mediasoup.Producer

class ProducerTransportCloseListener internal constructor() : Producer.Listener {
    override fun onTransportClose(producer: Producer) = Unit
}
