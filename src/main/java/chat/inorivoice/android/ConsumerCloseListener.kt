/*
 * Consumer listener whose transport-close callback does nothing.
 */
package chat.inorivoice.android

import io.github.garvitia.mediasoup.Consumer

private class ConsumerCloseListener : Consumer.Listener {
    override fun onTransportClose(consumer: Consumer) = Unit
}
