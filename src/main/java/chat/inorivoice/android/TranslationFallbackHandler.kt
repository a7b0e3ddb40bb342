/*
 * Replaces the translation state with a string taken from the event under "text".
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState

internal class TranslationFallbackHandler(
    private val translation: MutableState<String>
) {
    suspend fun handle(event: Any?) {
        translation.value = s(jo(event), "text")
    }
}
