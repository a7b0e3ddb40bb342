package chat.inorivoice.android

private suspend fun loadPinnedMessages(model: InoriModel) {
    // Replaces the whole message list with the pinned messages of the current channel.
    model.messages = rows(ja(model.rpc.query("messages.getPinned", obj("channelId" to model.channel))))
}
