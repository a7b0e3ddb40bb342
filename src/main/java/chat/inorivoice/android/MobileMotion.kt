/*
 * Gesture, motion and status-screen composables for the Android client. swipeBack connects a
 * PageExit to directionalHorizontalSwipe. During a drag it passes the drag fraction to
 * PageExit.drag, and on release shouldCompleteSwipe decides whether finishDrag receives a
 * completed flag along with onBack. navigationMotion slides each newly entered route in from the
 * right, unless reduced motion is on or PageExit reports a return. inactivePage hides a subtree
 * from accessibility and swallows its pointer input. ChannelLoading, StartupScreen and
 * UpdatePrompt render straight from InoriModel flags and call back into it.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * When inactive is true, the empty clearAndSetSemantics block drops the subtree's semantics, and
 * the shared handler consumes its pointer events; when false, the receiver is returned unchanged.
 */
fun Modifier.inactivePage(inactive: Boolean): Modifier = if (inactive) {
    this
        .clearAndSetSemantics { }
        .pointerInput(Unit, inactivePageHandler)
} else {
    this
}

/**
 * Kept as one top-level lambda, and keyed on Unit at the call site, so the handler is not
 * restarted on recomposition. It loops until the modifier leaves the tree, marking every change of
 * every event as consumed.
 */
private val inactivePageHandler: suspend PointerInputScope.() -> Unit = {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            event.changes.forEach { it.consume() }
        }
    }
}

/**
 * The PageExit is rebuilt only when the coroutine scope changes. Reduced motion is pushed into it
 * on every recomposition, so it follows LocalReducedMotion.
 */
@Composable
fun rememberPageExit(): PageExit {
    val scope = rememberCoroutineScope()
    val exit = remember(scope) { PageExit(scope) }
    exit.setReducedMotion(LocalReducedMotion.current)
    return exit
}

@Composable
fun PageExit.swipeBack(enabled: Boolean, onBack: () -> Unit): Modifier {
    // Read before the early return, so the stop callback always sees the latest onBack. When
    // disabled, a plain Modifier comes back and no gesture is tracked.
    val currentOnBack = rememberUpdatedState(onBack)
    if (!enabled) return Modifier
    // The result of beginDrag is handed to directionalHorizontalSwipe as its veto: returning false
    // abandons the gesture.
    val onStart: () -> Boolean = remember(this) {
        { this@swipeBack.beginDrag() }
    }
    // Width is clamped to at least 1 so an unmeasured page (width 0) cannot divide by zero; for
    // example, dragged 120 with width 400 gives 0.3.
    val onDrag: (Float, Float) -> Unit = remember(this) {
        { dragged, width ->
            this@swipeBack.drag(dragged / width.coerceAtLeast(1f))
        }
    }
    // A cancelled gesture never completes. currentOnBack.value is read at release time, so a
    // callback swapped mid-drag is the one passed to finishDrag.
    val onStop: (Float, Float, Float, Boolean) -> Unit = remember(this, currentOnBack) {
        { dragged, width, velocity, cancelled ->
            this@swipeBack.finishDrag(
                !cancelled && shouldCompleteSwipe(dragged, width, velocity),
                currentOnBack.value,
            )
        }
    }
    // Direction 1f accepts only rightward drags.
    return directionalHorizontalSwipe(
        direction = 1f,
        onStart = onStart,
        onDrag = onDrag,
        onStop = onStop,
    )
}

/**
 * Detects a horizontal swipe in [direction]. [onDrag] receives the dragged distance
 * and the width; [onStop] also receives the velocity in dp/s and whether the
 * gesture was cancelled.
 */
@Composable
fun directionalHorizontalSwipe(
    direction: Float,
    onStart: () -> Boolean = { true },
    onDrag: (Float, Float) -> Unit,
    onStop: (Float, Float, Float, Boolean) -> Unit,
): Modifier {
    // Holds the latest layout coordinates so the gesture loop can read the current width; before
    // the first layout it is null and the width falls back to 0.
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // pointerInput restarts only when direction changes, so the callbacks are read through updated
    // state to reach the newest lambdas.
    val currentOnStart by rememberUpdatedState(onStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnStop by rememberUpdatedState(onStop)
    return Modifier
        .onGloballyPositioned { coordinates.value = it }
        .pointerInput(direction) {
            awaitEachGesture {
                // requireUnconsumed = false lets tracking begin even if a child already consumed
                // the down.
                val down = awaitFirstDown(requireUnconsumed = false)
                val pointer = down.id
                val velocityTracker = VelocityTracker()
                velocityTracker.addPosition(down.uptimeMillis, down.position)
                var total = Offset.Zero
                var horizontal = false
                var cancelled = false

                while (true) {
                    val event = awaitPointerEvent()
                    // Only the first pointer is followed; if it is absent from an event, the
                    // gesture ends as cancelled.
                    val change = event.changes.firstOrNull { it.id == pointer }
                    if (change == null) {
                        cancelled = true
                        break
                    }
                    // Lifting the finger ends the gesture normally, not as cancelled.
                    if (!change.pressed) break
                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                    // The total is measured from the down position, so distance covered before the
                    // slop was crossed still counts.
                    total += change.positionChange()
                    // Projects the movement onto the accepted direction; with direction -1,
                    // leftward movement becomes positive.
                    val accepted = direction * total.x
                    if (!horizontal) {
                        // onStart runs at most once per gesture. With slop 8px, a total of (10, 3)
                        // asks onStart. A total of (-10, 0) with direction 1, or a refusal from
                        // onStart, passes the distance check and abandons the gesture.
                        if (accepted > viewConfiguration.touchSlop &&
                            abs(total.x) > abs(total.y) &&
                            currentOnStart()
                        ) {
                            horizontal = true
                            // Consuming from the claiming move onward marks these changes as taken
                            // for other handlers.
                            change.consume()
                        } else if (total.getDistance() > viewConfiguration.touchSlop) {
                            // Vertical or opposite movement is left to other handlers.
                            break
                        }
                    } else {
                        // Width is re-read on every move, and is 0 if the page was never laid out.
                        val width = coordinates.value?.size?.width?.toFloat() ?: 0f
                        // Dragging back past the start point is reported as 0, not as a negative
                        // distance.
                        currentOnDrag(accepted.coerceAtLeast(0f), width)
                        change.consume()
                    }
                }

                // onStop fires only for a claimed gesture, so each onStart that returned true is
                // paired with exactly one onStop.
                if (horizontal) {
                    val width = coordinates.value?.size?.width?.toFloat() ?: 0f
                    // Tracker velocity is in px/s; dividing by density gives dp/s, signed along
                    // the direction. For example, 1400 px/s at density 2 gives 700 dp/s.
                    val velocity = direction * velocityTracker.calculateVelocity().x / density
                    currentOnStop((direction * total.x).coerceAtLeast(0f), width, velocity, cancelled)
                }
            }
        }
}

/** Hides the keyboard and clears focus when the user scrolls vertically. */
@Composable
fun dismissKeyboardOnMessageScroll(): Modifier {
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Recreated only when the keyboard controller or focus manager changes.
    val connection = remember(keyboard, focusManager) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only user-driven deltas with a vertical part react; fling and other sources are
                // ignored.
                if (source == NestedScrollSource.UserInput && available.y != 0f) {
                    keyboard?.hide()
                    focusManager.clearFocus()
                }
                // Returns zero, so the scroll itself is never consumed or altered.
                return Offset.Zero
            }
        }
    }
    return Modifier.nestedScroll(connection)
}

/**
 * The slide sits in a graphics layer, so layout and hit areas are unaffected; only the drawn
 * position moves.
 */
@Composable
fun navigationMotion(
    route: String,
    enabled: Boolean = false,
    exit: PageExit? = null,
): Modifier {
    val reducedMotion = LocalReducedMotion.current
    // Starts at 1 so the first frame is drawn unshifted.
    val progress = remember { Animatable(1f) }
    // With enabled, previous starts as the empty string, so the first non-empty, non-"root" route
    // animates on appearance; otherwise it starts equal to route. enabled is only read on first
    // composition.
    var previous by remember { mutableStateOf(if (enabled) "" else route) }
    LaunchedEffect(route) {
        // The && short-circuit means consumeReturn is called only on a real route change, so a
        // pending return is consumed by that change alone.
        val returning = previous != route && exit?.consumeReturn() == true
        val shouldAnimate = !reducedMotion && previous != route && !returning && route.isNotEmpty() && route != "root"
        // Updated before the early return so the next change is compared with this route.
        previous = route
        if (!shouldAnimate) {
            // A route change restarts this effect and cancels any running slide; snapping to 1
            // leaves no partial offset.
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        // Restarts from fully offscreen and slides in over 230 ms.
        progress.snapTo(0f)
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(230, easing = FastOutSlowInEasing),
        )
    }
    return Modifier.graphicsLayer {
        // progress is read inside the layer block, so each frame updates the layer without
        // recomposition. For example, progress 0.25 with width 400px shifts the page 300px right.
        translationX = (1f - progress.value) * size.width
    }
}

@Composable
fun ChannelLoading(m: InoriModel) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The spinner branch picks its text from the reconnecting flag; the other branch shows
        // channelLoadError with a retry button.
        if (m.channelLoading) {
            CircularProgressIndicator(modifier = Modifier.size(32.dp), strokeWidth = 3.dp)
            Text(
                if (m.reconnecting) m.t("正在恢复连接…", "Reconnecting…")
                else m.t("正在加载频道…", "Loading channel…"),
                modifier = Modifier.padding(top = 18.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            Icon(
                InoriIcons.cloudOff,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(m.channelLoadError, modifier = Modifier.padding(vertical = 16.dp))
            Button(onClick = { m.run { m.channelLoadRetry() } }) { Text(m.t("重新加载", "Retry loading")) }
        }
    }
}

@Composable
fun StartupScreen(m: InoriModel) {
    val colors = MaterialTheme.colorScheme
    // A vertical gradient from background to surface fills the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(colors.background, colors.surface))),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn first in the Box, so this faint radial glow sits behind the centered column.
        Box(
            modifier = Modifier
                .size(250.dp)
                .background(
                    Brush.radialGradient(listOf(colors.primary.copy(alpha = 0.08f), Color.Transparent)),
                    CircleShape,
                ),
        )
        Column(
            modifier = Modifier.padding(32.dp).widthIn(max = 330.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Image(
                painterResource(R.drawable.inori_icon),
                contentDescription = "Inori",
                modifier = Modifier.size(84.dp).clip(RoundedCornerShape(24.dp)),
            )
            BrandWordmark()
            Text(
                m.t("和朋友，在同一个频道", "With friends, on the same channel"),
                color = colors.onSurfaceVariant,
            )
            // Clearing startupFailed switches this screen back to its progress branch.
            if (m.startupFailed) {
                Text(
                    m.t(
                        "暂时无法恢复登录，请检查网络后重试。",
                        "Unable to restore your session. Check your connection and retry.",
                    ),
                    color = colors.onSurface,
                )
                Button(onClick = { m.restore() }, modifier = Modifier.fillMaxWidth()) {
                    Text(m.t("重新连接", "Try again"))
                }
                TextButton(onClick = { m.startupFailed = false }) {
                    Text(m.t("使用其他账号登录", "Sign in with another account"))
                }
            } else {
                LinearProgressIndicator(
                    modifier = Modifier.width(140.dp).padding(top = 16.dp).clip(CircleShape),
                    color = colors.primary,
                    trackColor = colors.surfaceVariant,
                )
                Text(
                    m.t("正在准备你的空间…", "Preparing your space…"),
                    color = colors.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

@Composable
fun UpdatePrompt(m: InoriModel) {
    val updates = m.updates
    val context = LocalContext.current
    // With no release pending, no dialog is shown; dismissing sets release to null, which hides
    // it.
    val release = updates.release ?: return
    // Dismissal is ignored while downloading. Confirm is enabled when not downloading and either
    // no installer exists yet (the press downloads) or voiceChannel is 0 (the press installs).
    AlertDialog(
        onDismissRequest = { if (!updates.downloading) updates.release = null },
        icon = { Icon(painterResource(R.drawable.inori_icon), contentDescription = null) },
        title = { Text(m.t("发现新版本 ", "Update available ") + release.s("version")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    m.t(
                        "更新会保留账号与设置。安装时应用会重启，请先结束通话。",
                        "Your account and settings are kept. Installation restarts the app; finish your call first.",
                    )
                )
                if (updates.downloading) {
                    LinearProgressIndicator(
                        progress = { updates.progress },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The percentage is truncated, so a progress of 0.456 shows 45%.
                    Text("${(updates.progress * 100).toInt()}%")
                }
                if (updates.message.isNotBlank()) Text(updates.message)
            }
        },
        confirmButton = {
            Button(
                enabled = !updates.downloading && (updates.installer == null || m.voiceChannel == 0),
                onClick = {
                    if (updates.installer != null) updates.install(context)
                    else m.run { updates.download() }
                },
            ) { UpdatePromptInstallLabel(updates, m) }
        },
        dismissButton = {
            TextButton(
                enabled = !updates.downloading,
                onClick = { updates.release = null },
            ) { Text(m.t("稍后", "Later")) }
        },
    )
}

/**
 * Because && binds tighter than ||, a swipe completes when width > 0 and velocity > -300 dp/s, and
 * either distance is at least a third of the width, or at least 8% with velocity over 700. With
 * width 400: distance 140 at velocity 0 completes; 40 at 800 completes; 200 at -400 fails.
 */
fun shouldCompleteSwipe(distance: Float, width: Float, velocityDp: Float): Boolean =
    width > 0f && velocityDp > -300f &&
        (distance >= 0.33f * width ||
            distance >= width * 0.08f &&
            velocityDp > 700f)
