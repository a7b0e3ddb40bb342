/*
 * Provides a color picker and a profile editing sheet that uses it. ColorPalette takes a hex color
 * string and reports each new choice as an uppercase "#RRGGBB" string through its callback. It
 * does not keep the color itself: the caller stores the result and passes it back as value, which
 * rebuilds the HSV triple. ProfileEditor holds the draft name, bio and color in local state, feeds
 * the color through ColorPalette, and sends all three fields to updateProfile when the user saves.
 */
package chat.inorivoice.android

import android.graphics.Color as AColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable fun ColorPalette(m: InoriModel, value: String, changed: (String) -> Unit) {
  // The HSV triple is rebuilt only when value changes; if the text does not parse as a color, it
  // falls back to blue.
  val hsv = remember(value) { FloatArray(3).also { hsv -> runCatching { AColor.colorToHSV(AColor.parseColor(value), hsv) }.onFailure { AColor.colorToHSV(AColor.BLUE, hsv) } } }
  // Hue is kept apart from the triple because greys, black and white carry no usable hue, and
  // re-deriving it from them would snap the hue slider back to 0.
  var hue by remember { mutableFloatStateOf(hsv[0]) }
  // Hue follows the value only when both saturation and brightness are above 0.01, so picking a
  // grey keeps the last real hue.
  LaunchedEffect(value) { if (hsv[1] > .01f && hsv[2] > .01f) hue = hsv[0] }
  // Clamping is needed because drags can leave the canvas and give fractions outside 0..1. Masking
  // drops the alpha byte: hue 0, sat 1, brightness 1 gives 0xFFFF0000, masked to 0xFF0000,
  // formatted as "#FF0000".
  fun emit(newHue: Float, sat: Float, brightness: Float) { changed("#%06X".format(AColor.HSVToColor(floatArrayOf(newHue, sat.coerceIn(0f, 1f), brightness.coerceIn(0f, 1f))) and 0xffffff)) }
  // x picks saturation, y picks brightness
  Canvas(Modifier.fillMaxWidth().height(140.dp)
    .pointerInput(hue, value) { detectTapGestures { emit(hue, it.x / size.width, 1f - it.y / size.height) } }
    .pointerInput(hue) { detectDragGestures { change, _ -> change.consume(); emit(hue, change.position.x / size.width, 1f - change.position.y / size.height) } }) {
    // Three layers are drawn: the pure hue, then a white fade from the left edge (saturation),
    // then a black fade toward the bottom edge (brightness).
    drawRect(Color.hsv(hue, 1f, 1f)); drawRect(Brush.horizontalGradient(listOf(Color.White, Color.Transparent))); drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
    // The marker sits at the current saturation and brightness, mirroring the mapping used by the
    // gestures. A wide black ring under a thin white one keeps it visible on both light and dark
    // areas.
    val p = Offset(hsv[1] * size.width, (1f - hsv[2]) * size.height); drawCircle(Color.Black, 7.dp.toPx(), p, style = Stroke(3.dp.toPx())); drawCircle(Color.White, 7.dp.toPx(), p, style = Stroke(1.5f.dp.toPx()))
  }
  Text(m.t("色相", "Hue"), style = MaterialTheme.typography.labelMedium)
  // The local hue is set directly because emitting a grey would not move it through the effect
  // above.
  Slider(hue, { hue = it; emit(it, hsv[1], hsv[2]) }, valueRange = 0f..359.9f)
  Text(m.t("饱和度", "Saturation"), style = MaterialTheme.typography.labelMedium)
  Slider(hsv[1], { emit(hue, it, hsv[2]) })
  Text(m.t("明度", "Brightness"), style = MaterialTheme.typography.labelMedium)
  Slider(hsv[2], { emit(hue, hsv[1], it) })
  // Raw typing goes straight to the caller, so the text can be invalid for a while; the swatch
  // then shows the blue fallback.
  OutlinedTextField(value, changed, Modifier.fillMaxWidth(), label = { Text(m.t("颜色 HEX", "Color HEX")) }, leadingIcon = { Box(Modifier.size(24.dp).background(Color(AColor.HSVToColor(hsv)))) }, singleLine = true)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable fun ProfileEditor(m: InoriModel, close: () -> Unit) {
  // Initial values are read once from the user's own record, with a default profile color.
  var name by remember { mutableStateOf(m.user(m.ownId).s("name")) }; var bio by remember { mutableStateOf(m.user(m.ownId).s("bio")) }; var color by remember { mutableStateOf(m.user(m.ownId).s("profileColor", "#BCA0DE")) }; var saving by remember { mutableStateOf(false) }
  // Dismissing the sheet is ignored while a save is in progress.
  ModalBottomSheet({ if (!saving) close() }) { Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text(m.t("编辑资料", "Edit profile"), style = MaterialTheme.typography.headlineSmall)
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(m.t("个性昵称", "Display name")) })
    OutlinedTextField(bio, { bio = it }, Modifier.fillMaxWidth(), maxLines = 5, label = { Text(m.t("个性签名", "Bio")) })
    Box(Modifier.fillMaxWidth().height(56.dp).background(profileAccent(color, MaterialTheme.colorScheme.primaryContainer)))
    Text(m.t("资料颜色用于个人资料卡的封面；服务器姓名颜色由身份组决定。", "Profile color appears on your profile cover. Server name colors come from roles."), style = MaterialTheme.typography.bodySmall)
    ColorPalette(m, color) { color = it }
    // close runs only if updateProfile returns normally, and finally clears saving either way so
    // the button re-enables after a failure. Saving also needs a non-blank name and a six-digit
    // hex color.
    Button({ val body = obj("name" to name, "bio" to bio, "profileColor" to color); saving = true; m.run { try { m.updateProfile(body); close() } finally { saving = false } } }, enabled = !saving && name.isNotBlank() && color.matches(Regex("#[0-9a-fA-F]{6}"))) { Text(if (saving) m.t("保存中…", "Saving…") else m.t("保存", "Save")) }
  } }
}
