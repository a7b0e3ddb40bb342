package chat.inorivoice.android

internal suspend fun loadPinnedMessages(model: InoriModel) {
    // The pinned sheet's list of the current channel's pinned messages; the chat list stays as it is.
    model.pinned = rows(ja(model.rpc.query("messages.getPinned", obj("channelId" to model.channel))))
}
