/*
 * Runs a page's exit slide for both swipe-back and back presses. One offset and one moving flag
 * are shared, so only one exit runs at a time. The page applies modifier(), then calls beginDrag,
 * drag and finishDrag for a swipe, or back for a button.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** True when the system's animator duration scale is 0; InoriUi provides it. */
val LocalReducedMotion = compositionLocalOf { false }

/**
 * Moves the current page out to the right, by a swipe or by [back], before the navigation runs.
 * [modifier] applies the offset; the animations run in [scope], the composition's scope.
 */
class PageExit(private val scope: CoroutineScope) {
    /**
     * Fraction of the page width: 0 at rest, 1 fully out; at 0.5 on a 400 px page the layer shifts
     * 200 px.
     */
    private val offset = Animatable(0f)
    private var reducedMotion = false
    private var moving = false
    private var returned = false

    fun setReducedMotion(value: Boolean) { reducedMotion = value }

    /**
     * Reading the offset inside graphicsLayer updates only the layer on each frame, not the
     * composition.
     */
    fun modifier(): Modifier = Modifier.graphicsLayer { translationX = offset.value * size.width }

    /** Starts a swipe; false while another exit is still moving the page. */
    fun beginDrag(): Boolean {
        if (moving) return false
        moving = true
        return true
    }

    /** Follows the finger: [fraction] of the width, 0 to 1. */
    fun drag(fraction: Float) { scope.launch { offset.snapTo(fraction.coerceIn(0f, 1f)) } }

    /** Completes the swipe by sending the page out and running [onBack], or springs back. */
    fun finishDrag(complete: Boolean, onBack: () -> Unit) {
        scope.launch { if (complete) leave(onBack) else offset.animateTo(0f, spring()); moving = false }
    }

    /** Slides the page out, then runs [onBack]; a second call while it moves is ignored. */
    fun back(onBack: () -> Unit) {
        if (moving) return
        moving = true
        scope.launch { leave(onBack); moving = false }
    }

    /** True once after a page left, so the page shown next does not slide in. */
    fun consumeReturn(): Boolean = returned.also { returned = false }

    private suspend fun leave(onBack: () -> Unit) {
        // With reduced motion the page leaves without sliding.
        if (!reducedMotion) offset.animateTo(1f, tween(180, easing = FastOutSlowInEasing))
        // Set before onBack so the page composed by the navigation already sees it.
        returned = true
        onBack()
        // Reset after navigation so the next page starts unshifted.
        offset.snapTo(0f)
    }
}
