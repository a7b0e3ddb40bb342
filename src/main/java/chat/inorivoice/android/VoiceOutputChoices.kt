/*
 * Shows a voice audio-output picker: a tonal icon button opens a dropdown that lists every
 * VoiceOutput entry from a VoiceAudioRouting. Outputs missing from routing.available are dimmed
 * and cannot be tapped, and the selected one gets a check mark. A tap passes the output to
 * routing.select; a true result closes the menu, and a false one leaves it open and reports an
 * error on the model. A header line names the device in use through voiceDeviceLabel.
 */
package chat.inorivoice.android

import android.media.AudioDeviceInfo
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Several device types share one label, e.g. TYPE_USB_HEADSET gives the same text as
 * TYPE_WIRED_HEADPHONES. A null type or any type not listed falls to the default label.
 */
fun voiceDeviceLabel(m: InoriModel, type: Int?): String = when (type) {
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> m.t("扬声器", "Speaker")
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> m.t("听筒", "Earpiece")
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_USB_HEADSET -> m.t("耳机", "Headphones")
    // Hearing aids are grouped under the Bluetooth label along with the SCO, A2DP and BLE types.
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_HEARING_AID -> m.t("蓝牙设备", "Bluetooth")
    else -> m.t("系统默认设备", "System default device")
}

@Composable
fun VoiceOutputChoices(
    model: InoriModel,
    routing: VoiceAudioRouting,
    select: (VoiceOutput) -> Unit
) {
    // The header reports routing.deviceType, the device actually in use, which can differ from the
    // selected mode, e.g. Automatic while the earpiece plays.
    Text(
        model.t("当前：", "Current: ") + voiceDeviceLabel(model, routing.deviceType),
        Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp
    )
    HorizontalDivider(Modifier.padding(horizontal = 10.dp))
    // Every entry is drawn, even an unavailable one, so the list keeps the declaration order of
    // VoiceOutput.
    for (output in VoiceOutput.entries) {
        val available = routing.available.contains(output)
        val active = routing.selected == output
        // The clickable is disabled for unavailable outputs, so select is only called with an
        // output that is in routing.available.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .clickable(enabled = available) { select(output) }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                when (output) {
                    VoiceOutput.Automatic -> InoriIcons.headphones
                    VoiceOutput.Speaker -> InoriIcons.volumeUp
                    VoiceOutput.Earpiece -> InoriIcons.call
                }, null, Modifier.size(18.dp),
                tint = if (available) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .4f)
            )
            Text(
                when (output) {
                    VoiceOutput.Automatic -> model.t("自动", "Automatic")
                    VoiceOutput.Speaker -> model.t("扬声器", "Speaker")
                    VoiceOutput.Earpiece -> model.t("听筒", "Earpiece")
                },
                Modifier.weight(1f),
                color = if (available) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .5f),
                fontSize = 13.sp
            )
            // Only the selected row shows the check, and its content description announces that
            // selection.
            if (active) Icon(InoriIcons.check, model.t("已选择", "Selected"), Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
fun VoiceOutputButton(m: InoriModel) {
    // The menu's open state belongs to this button alone and is kept across recompositions.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        FilledTonalIconButton(onClick = { expanded = !expanded }) {
            // The button icon follows the device in use: the call icon for the earpiece, and the
            // volume icon for any other type, including null.
            Icon(
                if (m.voice.audioRouting.deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                    InoriIcons.call else InoriIcons.volumeUp,
                m.t("选择音频输出", "Choose audio output")
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.width(208.dp).testTag("voice-output-menu"),
            shape = RoundedCornerShape(14.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
        ) {
            // On a failed switch the menu stays open, so the user can pick another output after
            // the error.
            VoiceOutputChoices(m, m.voice.audioRouting) { output ->
                if (m.voice.audioRouting.select(output)) expanded = false
                else m.setError(
                    m.t(
                        "无法切换到该输出设备，请检查连接",
                        "Cannot switch audio output; check the device"
                    )
                )
            }
        }
    }
}
