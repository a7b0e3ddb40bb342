/*
 * Lets a message be dragged sideways to trigger a reply, moving it with the finger and snapping
 * back on release.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

fun Modifier.replySwipe(messageId: Int, reply: () -> Unit): Modifier = composed {
    // Keyed on messageId so an item reused for another message starts at rest.
    val offset = remember(messageId) { mutableFloatStateOf(0f) }
    // A drag must reach 56dp to count, and the shift is capped at 1.5 times that, so on a 3x
    // screen 168px triggers and 252px is the limit.
    val threshold = with(LocalDensity.current) { 56.dp.toPx() }
    val haptics = LocalHapticFeedback.current
    // Lets onStop call the newest reply lambda passed in rather than the one captured at first
    // composition.
    val currentReply = rememberUpdatedState(reply)
    offset { IntOffset(offset.floatValue.roundToInt(), 0) }
        .then(
            directionalHorizontalSwipe(
                direction = -1f,
                onDrag = { dragged, _ -> offset.floatValue = -dragged.coerceAtMost(threshold * 1.5f) },
                onStop = { dragged, _, _, cancelled ->
                    if (!cancelled && dragged >= threshold) {
                        // Only a drag that was not cancelled and reached the threshold vibrates
                        // and replies; every stop resets the offset.
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        currentReply.value()
                    }
                    offset.floatValue = 0f
                }
            )
        )
}
