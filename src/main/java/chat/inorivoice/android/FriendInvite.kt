/*
 * Shows a dialog that asks the server for a friend invitation, then displays the resulting link
 * and copies it to the clipboard. Three remembered values drive it. An empty link keeps the
 * confirm button in create mode, and a set link switches it to copying and reveals the field. busy
 * disables both buttons and blocks dismissal while a request runs. failure holds the text shown in
 * the error colour.
 */
package chat.inorivoice.android

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException

@Composable
fun FriendInviteDialog(m: InoriModel, close: () -> Unit) {
    // Nothing here clears link once it is set, so while the dialog stays composed, further presses
    // only copy.
    var link by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Empty means no error is shown.
    var failure by remember { mutableStateOf("") }
    val context = LocalContext.current
    // A window as wide as the screen: in a wrap-content one the link's field is measured at two widths on every pass,
    // which never settles under the test host.
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
        confirmButton = {
            TextButton(
                onClick = {
                    if (link.isNotEmpty()) {
                        // Once a link exists, the button copies it instead of creating another one
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        // If the clipboard service is unavailable, the safe call skips copying
                        // without any message.
                        clipboard?.setPrimaryClip(ClipData.newPlainText("invite", link))
                    } else {
                        // Setting busy first disables both buttons and outside dismissal, so a
                        // second invitation cannot be requested while one is pending. Clearing
                        // failure removes the previous attempt's error.
                        busy = true
                        failure = ""
                        m.run {
                            try {
                                val response = jo(m.rpc.mutate("invites.createFriend", obj()))
                                // A missing code reads as empty and is refused just below.
                                val code = s(response, "code")
                                // A blank code goes through the same catch as a server error, so
                                // the user sees this localized text.
                                if (code.isEmpty()) {
                                    throw IllegalStateException(
                                        m.t("未能生成邀请链接。", "Could not create an invitation."),
                                    )
                                }
                                // For a code of abc, this becomes apiOrigin followed by
                                // /?friendInvite=abc.
                                link =
                                    "$apiOrigin/?friendInvite=$code"
                            } catch (error: CancellationException) {
                                // Cancellation is passed on rather than shown to the user as a
                                // failure; the finally block still clears busy.
                                throw error
                            } catch (error: Exception) {
                                // The message from the exception is shown when it has one, and the
                                // generic retry text otherwise.
                                failure = error.message ?: m.t("请重试", "Try again")
                            } finally {
                                // This runs after success, failure and cancellation alike, so the
                                // buttons are always re-enabled.
                                busy = false
                            }
                        }
                    }
                },
                enabled = !busy,
            ) {
                // The label follows link, so it changes as soon as the request stores one.
                Text(
                    if (link.isEmpty()) m.t("生成链接", "Create link") else m.t("复制链接", "Copy link"),
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = close,
                enabled = !busy,
            ) { Text(m.t("完成", "Done")) }
        },
        title = { Text(m.t("邀请好友", "Invite a friend")) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    m.t(
                        "朋友登录或注册后向你发起好友申请，不加入任何普通服务器。新用户保留常驻 Devblog。链接 7 天有效，仅供一人使用。",
                        "Your friend signs in or registers and sends you a friend request without joining any regular server. New accounts keep Devblog. Valid for seven days and one person.",
                    ),
                )
                // The field ignores edits, so it only displays the link for reading or selecting.
                if (link.isNotEmpty()) {
                    OutlinedTextField(
                        value = link,
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        label = { Text(m.t("邀请链接", "Invite link")) },
                    )
                }
                if (failure.isNotEmpty()) {
                    Text(failure, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
