package chat.inorivoice.android

/**
 * Reconnect is requested only when logged in and none is already in progress.
 */
internal suspend fun connectionLost(model: InoriModel, code: Int) {
    model.connectionOnline = false
    // Close code 4003 ends the session instead of reconnecting.
    if (code == 4003) model.expireSession()
    else if (model.loggedIn && !model.reconnecting) {
        // A call keeps its place and its service while the socket comes back; recoverMedia resumes it.
        if (model.voiceChannel != 0) model.voice.suspendForReconnect()
        model.requestReconnect()
    }
}
