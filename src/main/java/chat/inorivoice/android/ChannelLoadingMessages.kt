/*
 * Builds a suspending reload action that loads the model's messages.
 */
package chat.inorivoice.android

private fun channelLoadingReload(m: InoriModel): suspend () -> Unit = {
    m.loadMessages()
}
