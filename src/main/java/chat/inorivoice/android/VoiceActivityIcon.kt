/*
 * Draws a speaker icon tinted with the primary color when occupied. While occupied, and unless
 * reduced motion is on, it pulses its opacity from full down to 0.45 over 850 ms and back again,
 * repeating.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

@Composable
internal fun VoiceActivityIcon(occupied: Boolean) {
    val reducedMotion = LocalReducedMotion.current
    // The infinite transition exists only in this branch, so when occupied turns false or reduced
    // motion turns on it leaves composition and alpha returns to 1.
    val alpha = if (occupied && !reducedMotion) {
        rememberInfiniteTransition(label = "occupied voice").animateFloat(
            initialValue = 1f,
            targetValue = 0.45f,
            animationSpec = infiniteRepeatable(
                animation = tween(850, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "voice activity",
        ).value
    } else {
        1f
    }
    // contentDescription is null, so accessibility services treat the icon as decorative.
    Icon(
        InoriIcons.volumeUp,
        contentDescription = null,
        modifier = Modifier.size(21.dp).graphicsLayer { this.alpha = alpha },
        tint = if (occupied) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
