/*
 * Draws a small presence dot and a three-option presence picker. PresenceDot maps a status string
 * to a colour and paints a surface-coloured disc, a coloured core inset by 2dp, and an extra mark:
 * a bar for "dnd" or a hollow centre for "offline". PresenceChoices renders one tappable row per
 * option, each with that option's dot, its label and a radio button.
 */
package chat.inorivoice.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Presence indicator dot and the online / offline / do-not-disturb picker.
 */
@Composable
fun PresenceDot(status: String, label: String, modifier: Modifier = Modifier) {
    // Read here because the Canvas draw lambda is not composable and cannot read MaterialTheme
    // itself.
    val surface = MaterialTheme.colorScheme.surface
    // "reconnecting" and "idle" share the amber colour, and any other string, including "offline",
    // falls through to grey.
    val core = when (status) {
        "online" -> Color(0xFF23A55A)
        "reconnecting" -> Color(0xFFE7AD42)
        "dnd" -> Color(0xFFDA373C)
        "idle" -> Color(0xFFE7AD42)
        else -> Color(0xFF80848E)
    }
    Canvas(
        modifier.size(16.dp).semantics { contentDescription = label },
    ) {
        drawCircle(surface)
        // At 16dp the core radius is 8dp minus 2dp, or 6dp, leaving a 2dp surface ring.
        drawCircle(core, radius = size.minDimension / 2f - 2.dp.toPx())
        // The bar spans 0.32 to 0.68 of the width, about 5.1dp to 10.9dp on a 16dp dot.
        if (status == "dnd") {
            // Horizontal bar across the dot for do-not-disturb.
            drawLine(
                surface,
                Offset(size.width * 0.32f, size.height / 2f),
                Offset(size.width * 0.68f, size.height / 2f),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        // Offline: hollow centre.
        if (status == "offline") drawCircle(surface, radius = size.minDimension * 0.18f)
    }
}

@Composable
fun PresenceChoices(m: InoriModel) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Text(m.t("在线状态", "Presence"), style = MaterialTheme.typography.titleSmall)
        for ((value, label) in listOf(
            "online" to m.t("在线", "Online"),
            "offline" to m.t("离线（隐身）", "Offline (invisible)"),
            "dnd" to m.t("勿扰", "Do not disturb"),
        )) {
            // The whole row handles the tap; the radio button's onClick is null, so it only
            // displays state.
            TextButton(onClick = { m.setPresence(value) }, modifier = Modifier.fillMaxWidth()) {
                PresenceDot(value, label)
                Text(label, Modifier.weight(1f).padding(horizontal = 12.dp))
                // No row is checked when the compared status is a value not offered here, such as
                // "idle".
                RadioButton(selected = s(m.user(m.ownId), "status") == value, onClick = null)
            }
        }
        Text(
            m.t("离线时仍可聊天；勿扰时消息照常接收，不播放普通通知。",
                "Invisible keeps you connected. Do not disturb silences message alerts."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
