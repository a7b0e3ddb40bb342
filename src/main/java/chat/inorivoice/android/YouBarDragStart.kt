/*
 * Zeroes the swipe distance at the start of each drag on the account bar.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.youBarDragStart(distance: MutableFloatState) {
    // Clears the accumulated distance so each drag measures from zero.
    distance.floatValue = 0f
}
