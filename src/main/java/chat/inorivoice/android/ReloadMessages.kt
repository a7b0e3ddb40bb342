/*
 * Reloads messages by delegating to the model's loadMessages.
 */
package chat.inorivoice.android

internal suspend fun reloadMessages(model: InoriModel) {
  model.loadMessages()
}
