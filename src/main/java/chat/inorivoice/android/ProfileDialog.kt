/*
 * Shows one of four account dialogs and sends its fields to the server. The fields, the error text
 * and the labels are all keyed on kind, so a new kind starts the dialog fresh. submit runs the
 * call in the composition's coroutine scope. On success it clears profileDialog, which closes the
 * dialog; a thrown error becomes red text under the fields. Nickname and bot text stays readable,
 * while password and delete input is masked.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The account dialog that profileDialog names: "nickname", "password", "bot" or "delete". It makes its server call
 * and closes, or shows the server's refusal and stays open.
 */
@Composable
fun ProfileDialog(m: InoriModel, kind: String) {
    // The only field for three kinds, and the current password for "password". It starts filled
    // with the current name only for "nickname", so that name can be edited in place.
    var first by remember(kind) { mutableStateOf(if (kind == "nickname") m.name(m.ownId) else "") }
    // Shown and sent only for "password", where it holds the new password; the other kinds leave
    // it empty.
    var second by remember(kind) { mutableStateOf("") }
    // Empty means no error. Any other text stays on screen until the next submit replaces it.
    var failure by remember(kind) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val secret = if (kind == "nickname" || kind == "bot") VisualTransformation.None else PasswordVisualTransformation()
    // Any kind not matched gets the delete labels, and submit's else branch deletes the account
    // for it too.
    val (title, labels) = when (kind) {
        "nickname" -> m.t("昵称", "Nickname") to listOf(m.t("昵称", "Nickname"))
        "password" -> m.t("改密码", "Password") to listOf(m.t("当前密码", "Current password"), m.t("新密码", "New password"))
        "bot" -> m.t("申请 Bot", "Apply for Bot") to listOf(m.t("Bot 的用途", "What the bot is for"))
        else -> m.t("注销", "Delete Account") to listOf(m.t("密码", "Password"))
    }
    // The job belongs to rememberCoroutineScope, so it is cancelled when the dialog leaves the
    // composition.
    fun submit() = scope.launch {
        failure = try {
            when (kind) {
                "nickname" -> m.updateProfile(obj("name" to first))
                "password" -> m.rpc.mutate("users.changePassword", obj("currentPassword" to first, "newPassword" to second))
                "bot" -> m.rpc.mutate("users.applyBot", obj("reason" to first))
                else -> m.deleteAccount(first)
            }
            // Reached only when the call returns without throwing, so a refused request leaves the
            // dialog open with its fields intact.
            m.profileDialog = null
            ""
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled call, such as one whose dialog left the composition,
            // ends quietly instead of showing as an error.
            throw e
        } catch (e: Exception) {
            // A failure with no message shows the generic localized error.
            e.message ?: m.t("出错了", "Error")
        }
    }
    // A window as wide as the screen: in a wrap-content one the focused field is measured at two widths on every
    // pass, which never settles under the test host.
    AlertDialog(
        onDismissRequest = { m.profileDialog = null },
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(first, { first = it }, singleLine = true, label = { Text(labels[0]) }, visualTransformation = secret)
                // Only "password" has two labels, so only it gets the second field.
                if (labels.size > 1) OutlinedTextField(second, { second = it }, singleLine = true, label = { Text(labels[1]) }, visualTransformation = secret)
                if (failure.isNotEmpty()) Text(failure, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton({ submit() }) { Text(if (kind == "delete") m.t("注销", "Delete") else m.t("确定", "OK")) } },
        dismissButton = { TextButton({ m.profileDialog = null }) { Text(m.t("取消", "Cancel")) } },
    )
}

/** The own profile's settings button: its icon and label. */
fun OwnProfileSettingsButtonContent(m: InoriModel): @Composable RowScope.() -> Unit = {
    Icon(InoriIcons.settings, null)
    Spacer(Modifier.width(8.dp))
    Text(m.t("设置", "Settings"))
}
