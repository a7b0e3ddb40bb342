/*
 * Draws the brand mark in two ways: a tinted wordmark at a fixed size, and an 80dp icon that comes
 * together from its four quadrants. The assembly reads the reduced-motion setting. It drives one
 * Animatable from 0 to 1 over 650 ms. Each Canvas frame draws from that progress value.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

@Composable
fun BrandWordmark() {
  Icon(painterResource(R.drawable.inori_wordmark), "Inori",
    Modifier.size(140.dp, 54.dp), MaterialTheme.colorScheme.onSurface)
}

@Composable
fun BrandAssembly() {
  val image = ImageBitmap.imageResource(R.drawable.inori_icon)
  val reduced = LocalReducedMotion.current
  // When motion is reduced, the value starts at 1, so the very first frame already shows the
  // finished image.
  val progress = remember { Animatable(if (reduced) 1f else 0f) }
  // Keyed on reduced, so turning the setting on while the animation runs snaps it to the end.
  LaunchedEffect(reduced) {
    if (reduced) progress.snapTo(1f) else progress.animateTo(1f, tween(650))
  }
  Canvas(Modifier.size(80.dp)) {
    val t = progress.value
    if (t >= 1f) {
      drawImage(image, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
      return@Canvas
    }
    // Each quadrant starts pushed outwards and slides into place while fading in.
    for (row in 0..1) {
      for (column in 0..1) {
        // The offset shrinks linearly: at t = 0 it is the full 12dp, and at t = 0.5 it is 6dp.
        val dropPx = 12.dp.toPx() * (1f - t)
        // column 0 gives -1 and column 1 gives +1, so the left quadrants move left and the right
        // ones move right; row does the same vertically.
        val dx = ((column * 2 - 1) * dropPx).toInt()
        val dy = ((row * 2 - 1) * dropPx).toInt()
        // The clip moves by the same dx, dy as the image, so each quadrant keeps its own slice of
        // the picture, just displaced.
        clipRect(
          column * size.width / 2 + dx, row * size.height / 2 + dy,
          (column + 1) * size.width / 2 + dx, (row + 1) * size.height / 2 + dy,
        ) {
          // Alpha rises from 0.4 to 1 as t goes from 0 to 1.
          drawImage(image, dstOffset = IntOffset(dx, dy), dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            alpha = 0.4f + 0.6f * t)
        }
      }
    }
  }
}
