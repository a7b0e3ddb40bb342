/*
 * Holds the shared InoriModel and draws VoiceMiniBar inside an AnimatedVisibilityScope receiver.
 */
package chat.inorivoice.android

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

private class VoiceMiniBarContent(private val model: InoriModel) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        VoiceMiniBar(model)
    }
}
