/*
 * Lays out a video viewport with a title row, a members area and a controls bar, switching between
 * a fullscreen overlay and an embedded column. The video slot is wrapped in movable content, so
 * moving between the two layouts carries its composition across rather than rebuilding it. In
 * fullscreen, two flags drive the overlay chrome. Tapping the viewport toggles the chrome and
 * clears the touch flag, while any press on the controls sets the touch flag and holds off the
 * auto-hide timer.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.*
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun ScreenWatchLayout(modifier: Modifier = Modifier, fullscreen: Boolean = false, onFullscreen: (Boolean) -> Unit = {}, title: String = "", expandLabel: String = "全屏", collapseLabel: String = "退出全屏", toggleControlsLabel: String = "显示或隐藏控制", aspect: Float = 16f / 9f, video: @Composable () -> Unit, members: @Composable () -> Unit = {}, controls: @Composable () -> Unit) {
    // Lets the remembered movable content call the latest video lambda rather than the one
    // captured at first composition.
    val currentVideo by rememberUpdatedState(video)
    // Keeps the video's composition alive when it moves between layouts.
    val media = remember { movableContentOf { currentVideo() } }
    // Keyed on fullscreen, so entering or leaving fullscreen starts with the chrome shown and the
    // touch flag cleared, which restarts the hide timer.
    val chromeVisible = remember(fullscreen) { mutableStateOf(true) }
    val controlsTouched = remember(fullscreen) { mutableStateOf(false) }
    // Hides the fullscreen chrome after a few seconds unless the controls were touched.
    LaunchedEffect(fullscreen, chromeVisible.value, controlsTouched.value) { if (fullscreen && chromeVisible.value && !controlsTouched.value) { delay(4_000); chromeVisible.value = false } }
    BoxWithConstraints(modifier.background(if (fullscreen) Color.Black else MaterialTheme.colorScheme.background)) {
        // Falls back to 16:9 for zero, negative, NaN or infinite ratios, which would otherwise
        // make the height division below produce invalid values.
        val safeAspect = aspect.takeIf { it.isFinite() && it > 0f } ?: 16f / 9f
        // The side-by-side layout needs landscape constraints at least 480dp wide; 800x400dp
        // qualifies, but 400x800dp or 460x300dp does not.
        val wide = maxWidth > maxHeight && maxWidth >= 480.dp
        // Aspect-fit height capped at 55% of the height left after reserving 112dp for heading and
        // controls; at 360x800dp and 16:9 this is min(202.5, 378.4) = 202.5dp.
        val videoHeight = minOf(maxWidth / safeAspect, ((maxHeight - 112.dp) * 0.55f).coerceAtLeast(0.dp))
        @Composable fun Viewport(maxModifier: Modifier) {
            Box(maxModifier.clipToBounds().background(Color.Black)
                .testTag("screen-video-viewport")
                .clickable(onClickLabel = if (fullscreen) toggleControlsLabel else expandLabel) {
                    if (fullscreen) {
                        chromeVisible.value = !chromeVisible.value
                        controlsTouched.value = false
                    } else {
                        onFullscreen(true)
                    }
                }, Alignment.Center) { media() }
        }
        @Composable fun Heading() {
            Row(Modifier.fillMaxWidth().height(48.dp).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), if (fullscreen) Color.White else MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.labelLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The component keeps no fullscreen state of its own; the caller decides by
                // updating the fullscreen parameter.
                IconButton({ onFullscreen(!fullscreen) }, Modifier.testTag("screen-fullscreen-toggle")) {
                    Icon(if (fullscreen) InoriIcons.fullscreenExit else InoriIcons.fullscreen, if (fullscreen) collapseLabel else expandLabel, tint = if (fullscreen) Color.White else MaterialTheme.colorScheme.onBackground)
                }
            }
        }
        if (fullscreen) {
            Viewport(Modifier.fillMaxSize())
            if (chromeVisible.value) {
                Surface(Modifier.align(Alignment.TopCenter), color = Color.Black.copy(alpha = 0.78f), contentColor = Color.White) { Heading() }
                // Listening on the Initial pass with requireUnconsumed = false sees each press
                // before child buttons consume it. Any touch on the controls therefore keeps the
                // chrome up until the viewport is tapped or fullscreen changes.
                Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth().testTag("screen-watch-controls").pointerInput(Unit) { awaitEachGesture { awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial); controlsTouched.value = true } }, color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)) { controls() }
            }
        } else {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Heading()
                if (wide) {
                    // The row takes the height between heading and controls, and members get a
                    // fixed 180dp column beside the video.
                    Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Viewport(Modifier.weight(1f).fillMaxHeight())
                        Box(Modifier.width(180.dp).fillMaxHeight().testTag("screen-watch-members"), Alignment.TopStart) { members() }
                    }
                } else {
                    Viewport(Modifier.fillMaxWidth().height(videoHeight))
                    // In the narrow layout, members fill whatever height the fixed-height video
                    // leaves above the controls.
                    Box(Modifier.weight( 1f).fillMaxWidth().testTag("screen-watch-members"), Alignment.TopStart) { members() }
                }
                Surface(Modifier.fillMaxWidth().testTag("screen-watch-controls"), color = MaterialTheme.colorScheme.surface) { controls() }
            }
        }
    }
}
