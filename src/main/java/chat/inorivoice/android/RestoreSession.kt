/*
 * Starts a model connection with the supplied token.
 */
package chat.inorivoice.android

internal suspend fun restoreSession(model: InoriModel, token: String) {
    model.connect(token)
}
