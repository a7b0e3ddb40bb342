package chat.inorivoice.android

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import org.json.JSONObject

// Helpers declared elsewhere in this file:
//   fun voiceJoinSheetStartMuted(state: MutableState<Boolean>): Boolean
//   fun setVoiceJoinSheetStartMuted(state: MutableState<Boolean>, muted: Boolean)
//   fun voiceJoinSheetPermissionResult(model: InoriModel, close: () -> Unit, state: MutableState<Boolean>, ch: JSONObject, granted: Boolean)
//   fun setSettingsHubSection(state: MutableState<String>, s: String)
private fun settingsHubSection(state: MutableState<String>) = state.value

internal fun settingsHubValue(state: MutableState<String>) = state.value

private fun settingsHubBackSection(exit: PageExit, state: MutableState<String>) {
    exit.back { setSettingsHubSection(state, "") }
}

// Bottom sheet that asks whether to join the voice channel muted, then joins it
// (or opens the voice page when already connected to this channel).
@Composable fun VoiceJoinSheet(m: InoriModel, ch: JSONObject, close: () -> Unit) {
    val context = LocalContext.current
    // Seeded once from m.muted when the sheet opens. Toggling only changes this local state until
    // Join is pressed.
    val startMuted = remember { mutableStateOf(m.muted) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        voiceJoinSheetPermissionResult(m, close, startMuted, ch, granted)
    }
    ModalBottomSheet(onDismissRequest = close) {
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            Icon(InoriIcons.volumeUp, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
            Text(ch.s("name"), Modifier.padding(top = 16.dp), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(m.t("\u52a0\u5165\u524d\u53ef\u4ee5\u5148\u5173\u95ed\u9ea6\u514b\u98ce", "Choose whether to join muted"), Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            val users = m.voiceMap.optJSONObject(ch.id().toString())?.optJSONObject("users")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only keys that parse as Int are shown. If this channel has no voiceMap entry or
                // no "users" object, the row is empty.
                val ids = users?.keys()?.asSequence()?.mapNotNull { it.toIntOrNull() }?.toList().orEmpty()
                items(ids) { uid -> Text(uid.toString()) }
            }
            Row(Modifier.fillMaxWidth().padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                FilledTonalIconButton(onClick = { setVoiceJoinSheetStartMuted(startMuted, !voiceJoinSheetStartMuted(startMuted)) }) {
                    Text(if (voiceJoinSheetStartMuted(startMuted)) m.t("静音", "Muted") else m.t("开麦", "Mic on"))
                }
                Button(onClick = {
                    if (m.voiceChannel == ch.id()) {
                        m.page = "voice"
                        close()
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        // Store the chosen mute state before joining so the join starts with it;
                        // changing the order would apply the choice only after joining.
                        m.muted = voiceJoinSheetStartMuted(startMuted)
                        m.run { m.joinVoice(ch.id()) }
                        close()
                    } else permission.launch(Manifest.permission.RECORD_AUDIO)
                }, Modifier.weight(1f).padding(start = 12.dp)) {
                    // Uses the same test as onClick, so the label always matches what the button
                    // does.
                    Text(if (m.voiceChannel == ch.id()) m.t("进入语音", "Open voice") else m.t("加入", "Join"))
                }
            }
        }
    }
}
