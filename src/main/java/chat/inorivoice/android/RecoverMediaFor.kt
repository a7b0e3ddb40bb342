/*
 * Delegates to the model's recoverMedia and adds no logic of its own.
 */
package chat.inorivoice.android

internal suspend fun recoverMediaFor(model: InoriModel) {
    model.recoverMedia()
}
