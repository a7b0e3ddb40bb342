/*
 * Defines a private suspend helper that only awaits model.loadMessages().
 */
package chat.inorivoice.android

private suspend fun loadMessagesOnce(model: InoriModel) {
    model.loadMessages()
}
