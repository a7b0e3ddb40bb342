/*
 * Draws a 48 dp rounded icon toggle whose background and icon colours switch to the
 * error-container pair while selected, and which shrinks slightly while pressed. A single
 * interaction source is passed to the button and also read for its pressed state, so the shrink
 * follows the button's own touches. When the reduce value is true, there is no press shrink and
 * colour changes are instant. Each click plays a long-press haptic before calling action.
 */
package chat.inorivoice.android

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun VoiceControl(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    action: () -> Unit
) {
    // Remembered so the same source survives recomposition; the button emits presses into it and
    // the pressed state below reads them back.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val reduce = LocalReducedMotion.current
    // Example: pressing with reduce false animates from 1 to 0.96 over 120 ms, while with reduce
    // true the target stays 1 and the duration is 0.
    val scale by animateFloatAsState(
        targetValue = if (pressed && !reduce) 0.96f else 1f,
        animationSpec = tween(if (reduce) 0 else 120),
        label = "voice-press"
    )
    val color = MaterialTheme.colorScheme
    val container by animateColorAsState(
        targetValue = if (selected) {
            color.errorContainer
        } else {
            color.surfaceVariant
        },
        animationSpec = tween(if (reduce) 0 else 160),
        label = "voice-state"
    )
    val haptic = LocalHapticFeedback.current
    FilledTonalIconButton(
        onClick = {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            action()
        },
        modifier = Modifier
            .size(48.dp)
            .graphicsLayer {
                // Scaling in the graphics layer changes only drawing, so layout and the 48 dp
                // touch area stay fixed while pressed.
                scaleX = scale
                scaleY = scale
            }
            .semantics {
                contentDescription = label
                // Exposes the toggle state to accessibility services together with the label.
                this.selected = selected
            },
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = IconButtonDefaults.filledTonalIconButtonColors(
            containerColor = container,
            contentColor = if (selected) {
                color.onErrorContainer
            } else {
                color.onSurfaceVariant
            }
        ),
        interactionSource = interaction
    ) {
        // Null because the label is already the button's description, so it is not announced
        // twice.
        Icon(icon, contentDescription = null)
    }
}
