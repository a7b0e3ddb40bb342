/*
 * Detects a one-finger horizontal swipe in the given direction and reports it through the
 * callbacks. After the first press it follows that pointer in root coordinates and feeds a
 * velocity tracker. The swipe starts only once movement passes touch slop in that direction, is
 * not mostly vertical, and canStart agrees. While started it consumes changes and sends offsets to
 * onDrag. Lifting the finger sends onRelease with a velocity and false, and any other exit sends
 * onRelease with zero velocity and true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.awaitHorizontalSwipe(
    direction: Float,
    layoutCoordinates: MutableState<LayoutCoordinates?>,
    canStart: State<() -> Boolean>,
    onDrag: State<(Float, Float) -> Unit>,
    onRelease: State<(Float, Float, Float, Boolean) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val coordinates = layoutCoordinates.value
    if (coordinates?.isAttached != true) return
    // Root coordinates keep the delta independent of this layout moving during the drag.
    val rootStart = coordinates.localToRoot(down.position)
    val velocityTracker = VelocityTracker()
    velocityTracker.addPosition(down.uptimeMillis, rootStart)
    val width = size.width.toFloat()
    var started = false
    var previousOffset = 0f
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.isConsumed) break
            if (event.changes.count { it.pressed } > 1) break
            val currentCoordinates = layoutCoordinates.value ?: break
            if (!currentCoordinates.isAttached) break
            val rootPosition = currentCoordinates.localToRoot(change.position)
            velocityTracker.addPosition(change.uptimeMillis, rootPosition)
            val delta = rootPosition - rootStart
            if (!started) {
                val directional = delta.x * direction
                // Movement past slop the wrong way gives up: with direction -1, a delta.x of 20
                // gives -20.
                if (directional < -viewConfiguration.touchSlop) break
                // A mostly vertical movement is left to other gestures.
                if (abs(delta.y) > viewConfiguration.touchSlop && abs(delta.y) >= abs(delta.x)) break
                if (directional > viewConfiguration.touchSlop) {
                    if (!canStart.value.invoke()) break
                    started = true
                }
            }
            if (started) {
                // Offset counts from the slop edge, so with a slop of 8, 20 px of travel gives 12.
                val offset = (delta.x * direction - viewConfiguration.touchSlop).coerceAtLeast(0f)
                previousOffset = offset
                onDrag.value.invoke(offset, width)
                change.consume()
            }
            if (change.pressed) continue
            if (started) {
                // Pixels per second become dp per second, with the sign set so that positive
                // points along direction.
                val velocity = velocityTracker.calculateVelocity().x * direction / density
                onRelease.value.invoke(previousOffset, width, velocity, false)
                started = false
            }
            break
        }
    } catch (cancellation: Throwable) {
        if (started) onRelease.value.invoke(previousOffset, width, 0f, true)
        throw cancellation
    }
    // Breaks such as consumption, a second finger or detachment end a started swipe as cancelled.
    if (started) onRelease.value.invoke(previousOffset, width, 0f, true)
}
