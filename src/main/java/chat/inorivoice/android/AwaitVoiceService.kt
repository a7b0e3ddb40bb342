/*
 * Suspends the caller, polling every 50 ms with no timeout, until VoiceService reports running.
 */
package chat.inorivoice.android

import kotlinx.coroutines.delay

internal suspend fun awaitVoiceServiceRunning() {
    while (!VoiceService.running) delay(50)
}
