/*
 * Shows a confirmation dialog for leaving the community described by target. Owners only see a
 * notice and a close button, while other members can confirm. Confirming sends the
 * "communities.leave" mutation inside m.run, calls left, then refreshes the structure. A failure
 * is shown in the dialog text and passed to setError, and a busy flag locks the buttons while the
 * request runs.
 */
package chat.inorivoice.android

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable
fun LeaveCommunityDialog(
  m: InoriModel,
  target: JSONObject,
  dismiss: () -> Unit,
  left: () -> Unit
) {
  // Both values are remembered across recompositions; an empty error means there is nothing to
  // report.
  val busy = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf("") }
  // The current user owns the community when ownerId equals ownId, and owners cannot leave from
  // this dialog.
  val owner = target.id("ownerId") == m.ownId
  val name = target.s("name")
  fun leave() {
    busy.value = true
    // Clears an earlier failure so the normal prompt shows again while retrying.
    error.value = ""
    m.run {
      try {
        m.rpc.mutate("communities.leave", obj("communityId" to target.id()))
        // Because left runs before refreshStructure, a throw from the refresh is still reported as
        // an error after the caller has been told.
        left()
        m.refreshStructure()
      } catch (cause: CancellationException) {
        // Rethrowing keeps a cancelled request from being shown as a failed leave.
        throw cause
      } catch (cause: Exception) {
        error.value = cause.message ?: m.t("退出失败，请重试。", "Could not leave. Try again.")
        m.setError(error.value)
      } finally {
        // Runs on success, failure and cancellation, so the buttons are always enabled again.
        busy.value = false
      }
    }
  }
  AlertDialog(
    onDismissRequest = { if (!busy.value) dismiss() },
    title = { Text(m.t("退出服务器", "Leave server")) },
    text = {
      Text(
        when {
          // A stored error is shown instead of both the owner notice and the prompt.
          error.value.isNotEmpty() -> error.value
          owner ->
            m.t(
              "服务器所有者不能直接退出，请先转移所有权。",
              "Transfer server ownership before leaving."
            )
          else ->
            m.t(
              "确定退出「$name」？将断开该服务器内的语音、共享和远控。历史消息会保留，重新加入需要邀请或通过服务器目录。",
              "Leave $name? Voice, sharing and remote control in this server will end. Existing messages stay. You can rejoin with an invite or through server discovery."
            )
        }
      )
    },
    confirmButton = {
      if (owner) {
        TextButton(onClick = dismiss) {
          Text(m.t("知道了", "Got it"))
        }
      } else {
        TextButton(
          onClick = { leave() },
          enabled = !busy.value,
          colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.error
          )
        ) {
          Text(if (busy.value) m.t("正在退出…", "Leaving…") else m.t("退出服务器", "Leave server"))
        }
      }
    },
    dismissButton = {
      TextButton(onClick = dismiss, enabled = !busy.value) {
        Text(m.t("取消", "Cancel"))
      }
    }
  )
}
