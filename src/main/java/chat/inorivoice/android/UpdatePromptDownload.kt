/*
 * Wraps the updates' download call in a suspending action.
 */
package chat.inorivoice.android

private fun updatePromptDownload(updates: AppUpdates): suspend () -> Unit = {
    updates.download()
}
