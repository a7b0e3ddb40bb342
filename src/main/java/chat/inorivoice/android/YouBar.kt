/*
 * Draws the account bar: an avatar with a presence dot, the name, an animated connection label, a
 * messages toggle and a notifications button with a badge. A tap opens the you tab and a long
 * press opens settings. A horizontal swipe either refreshes the account or hands off to
 * youBarDragSwitch. The swipe distance lives in drag: youBarDragStart clears it, and the stop
 * handler reads it. While account is true, a bottom sheet offers the profile, settings and
 * friends.
 */
package chat.inorivoice.android

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun YouBar(model: InoriModel) {
    // Every sheet action closes the sheet before it navigates.
    var account by remember { mutableStateOf(false) }
    // The sheet is in the composition only while account is true; dismissing it sets account back
    // to false.
    if (account) {
        ModalBottomSheet(onDismissRequest = { account = false }) {
            val me = model.user(model.ownId)
            // Tapping the own user row closes the sheet and opens the you tab, leaving page as it
            // was.
            UserRow(model, me) { account = false; model.tab = "you" }
            // Sets the tab before the page so settings opens under the "you" tab.
            ActionRow(InoriIcons.settings, model.t("设置", "Settings")) { account = false; model.tab = "you"; model.page = "settings" }
            // Friends is reached by tab alone; page is not touched.
            ActionRow(InoriIcons.group, model.t("我的好友", "Your friends")) { account = false; model.tab = "friends" }
            Spacer(Modifier.height(24.dp))
        }
    }
    // Signed pixels: a leftward swipe makes it negative and a rightward one positive.
    val drag = remember { mutableFloatStateOf(0f) }
    // Worked out from the current density so the swipe distance stays the same across screens.
    val thresholdPx = with(LocalDensity.current) { 64.dp.toPx() }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp, max = 72.dp)
            .testTag("account-bar"),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 2.dp,
    ) {
        // Sums horizontal movement across one gesture. It is reset on start and stop so one swipe
        // never adds to the next.
        val dragState = rememberDraggableState { delta -> drag.floatValue += delta }
        // A drag that ends above minus the threshold goes to youBarDragSwitch, which gets the
        // threshold to judge it. At density 2.0, a -100px swipe goes there and a -128px one
        // refreshes.
        Row(
            Modifier
                .fillMaxWidth()
                .draggable(
                    dragState,
                    Orientation.Horizontal,
                    onDragStarted = { youBarDragStart(drag) },
                    onDragStopped = {
                        // Left to the threshold (64dp, exactly counts) refreshes the account; right
                        // strictly past it switches friends and home. At density 2.0 it is 128px.
                        if (drag.floatValue > -thresholdPx) youBarDragSwitch(thresholdPx, model, drag)
                        else { model.refreshAccount(); drag.floatValue = 0f }
                    },
                )
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same source drives the ripple and the 0.97 scale, so both follow one press.
            val source = remember { MutableInteractionSource() }
            val pressed by source.collectIsPressedAsState()
            // Shrinks the row to 97% while pressed and eases back on release.
            val pressScale by animateFloatAsState(if (pressed) 0.97f else 1f, label = "account press")
            // The long press sets page to settings without switching tab, unlike the sheet's
            // settings action; a tap only switches to the you tab.
            Row(
                Modifier
                    .weight(1f)
                    .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
                    .clip(RoundedCornerShape(16.dp))
                    .combinedClickable(source, ripple(), onLongClick = { model.page = "settings" }) { model.tab = "you" }
                    .semantics { contentDescription = model.t("我的", "You") }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    // Drawn at 40, with the presence dot laid over its bottom-end corner.
                    Avatar(model, model.user(model.ownId), 40, false)
                    PresenceDot(
                        when {
                            // Reconnecting is checked before offline, so it shows even while the
                            // connection is down. The user's own status shows only when online,
                            // falling back to "online" if none is set.
                            model.reconnecting -> "reconnecting"
                            !model.connectionOnline -> "offline"
                            else -> s(model.user(model.ownId), "status", "online")
                        },
                        model.connectionLabel(),
                        Modifier.align(Alignment.BottomEnd),
                    )
                }
                // Takes the width left between the avatar and the trailing buttons, so a long name
                // ends in an ellipsis on one line.
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(model.name(model.ownId), fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // With reduced motion the label swaps instantly instead of fading over 120ms.
                    val statusMotionMs = if (LocalReducedMotion.current) 0 else 120
                    // Keyed on the label text, so it animates only when that text changes.
                    Crossfade(
                        targetState = model.connectionLabel(),
                        animationSpec = tween(statusMotionMs),
                        label = "connection status",
                    ) { label -> ConnectionStatusText(label) }
                }
            }
            // Sits outside the pressable row, so it takes its own clicks without the press scale
            // or the you-tab tap.
            Glyph(InoriIcons.chatBubbleOutline, model.t("切换私信与服务器", "Switch messages and server")) {
                // From friends this goes home. From any other tab it goes to friends.
                model.tab = if (model.tab == "friends") "home" else "friends"
            }
            // The badge is drawn over the notifications button, and both are built from the model
            // alone.
            BadgedBox(badge = { with(YouBarBadgeContent(model)) { invoke() } }) {
                with(YouBarNotificationsContent(model)) { invoke() }
            }
        }
    }
}
