/*
 * Starts VoiceService in the foreground unless its running flag is set.
 */
package chat.inorivoice.android

import android.content.Intent

internal fun VoiceEngine.startServiceIfNeeded() {
    if (!VoiceService.running) app.startForegroundService(Intent(app, VoiceService::class.java))
}
