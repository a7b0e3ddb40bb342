/*
 * Renders the voice-call button and the call dialog, with the RECORD_AUDIO runtime permission
 * checked before a call is started or answered. CallButton starts a private call on InoriModel, or
 * requests the permission first and starts only when it is granted. PrivateCallUi reads direction,
 * peer and ringing state from the call JSON, counts elapsed seconds once the call leaves ringing,
 * and sends answer, mute, deafen and hang-up actions back to the model. A denied permission shows
 * a localized error through setError instead of proceeding.
 */
package chat.inorivoice.android

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable fun CallButton(m: InoriModel) {
    val context = LocalContext.current
    // The launcher is registered during composition because it cannot be created inside the click
    // handler; its callback completes the call start after the system prompt.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) m.startPrivateCall()
        else m.setError(m.t("通话需要麦克风权限", "Microphone permission is required"))
    }
    Glyph(InoriIcons.call, m.t("语音通话", "Voice call"), {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // When the permission is already held, the system prompt is skipped and the call starts at
        // once.
        if (granted) m.startPrivateCall() else launcher.launch(Manifest.permission.RECORD_AUDIO)
    })
}

@Composable fun PrivateCallUi(m: InoriModel, call: JSONObject) {
    val context = LocalContext.current
    // The call is incoming when this user is the callee; otherwise this user is the caller and the
    // peer is the callee.
    val incoming = call.id("calleeId") == m.ownId
    val otherId = call.id(if (incoming) "callerId" else "calleeId")
    val ringing = call.s("state") == "ringing"
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) m.acceptPrivateCall()
        else m.setError(m.t("通话需要麦克风权限", "Microphone permission is required"))
    }
    // Keyed on the call id, so a new call starts again from zero rather than carrying over the
    // previous count.
    var seconds by remember(call.s("id")) { mutableLongStateOf(0L) }
    // Keyed on state, so when the call leaves ringing the effect restarts with ringing false and
    // the loop begins; while ringing, the loop body never runs.
    LaunchedEffect(call.s("state")) {
        // Tick the elapsed call time once per second while the call is active
        while (!ringing) {
            // Elapsed time counts from acceptedAt; a missing value defaults to now and gives 0.
            // For example, 65,500 ms gives 65 s, shown as 01:05; the clamp keeps the count from
            // going negative.
            seconds = ((System.currentTimeMillis() - call.optLong("acceptedAt", System.currentTimeMillis())) / 1000)
                .coerceAtLeast(0L)
            delay(1000)
        }
    }
    // The empty dismiss handler keeps back presses and outside taps from closing the dialog, so
    // only the buttons end it.
    AlertDialog(onDismissRequest = {},
        title = { Text(if (call.s("kind") == "group") call.s("groupName") else m.name(otherId)) },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Avatar(m, m.user(otherId), 80)
                // Ringing cases are checked first; after the call is answered, Connecting stays
                // until voiceChannel is nonzero, and then the timer shows, with 125 seconds as
                // 02:05.
                Text(when {
                    ringing && incoming -> m.t("邀请你进行语音通话", "Incoming voice call")
                    ringing -> m.t("正在呼叫…", "Calling…")
                    m.voiceChannel == 0 -> m.t("正在连接…", "Connecting…")
                    else -> "%02d:%02d".format(seconds / 60, seconds % 60)
                }, fontWeight = FontWeight.Medium)
                if (call.s("kind") == "group") Text(
                    call.optJSONArray("groupParticipantIds")?.let { ids -> (0 until ids.length()).joinToString(" · ") { m.name(ids.optInt(it)) } }.orEmpty()
                )
                if (!ringing) Row {
                    Glyph(if (m.muted) InoriIcons.micOff else InoriIcons.mic,
                        m.t("麦克风", "Microphone"), { m.toggleMute() })
                    Glyph(if (m.deafened) InoriIcons.volumeOff else InoriIcons.headphones,
                        m.t("耳机", "Headphones"), { m.toggleDeafen() })
                    VoiceOutputButton(m)
                }
            }
        },
        confirmButton = {
            if (incoming && ringing) Button({
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                if (granted) m.acceptPrivateCall() else launcher.launch(Manifest.permission.RECORD_AUDIO)
            }) { Text(m.t("接听", "Answer")) }
        },
        dismissButton = { TextButton({ m.endPrivateCall() }) {
            // Decline and Hang up both call endPrivateCall; only the label differs.
            val endLabel = if (ringing && incoming) m.t("拒绝", "Decline") else m.t("挂断", "Hang up")
            Text(endLabel, color = MaterialTheme.colorScheme.error)
        }}
    )
}
