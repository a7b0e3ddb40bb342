/*
 * Sends the voice.leave mutation only while the RPC link reports connected; otherwise does
 * nothing.
 */
package chat.inorivoice.android

internal suspend fun leaveVoiceIfConnected(model: InoriModel) {
    if (model.rpc.connected) model.rpc.mutate("voice.leave")
}
