/*
 * Shows follow, archive and lock controls for one discussion thread, based on a state object
 * fetched over RPC. The state is loaded when the thread id changes, and nothing is drawn until it
 * arrives. Each action sends a mutation and then loads the state again, so the buttons show what
 * the server returned. A shared busy flag disables the buttons while an action runs.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ThreadControls(m: InoriModel, parent: JSONObject) {
    // Both values are keyed on threadId, so moving to another parent message drops the old state
    // and busy flag.
    val threadId = parent.id(); val state = remember(threadId) { mutableStateOf<JSONObject?>(null) }; val busy = remember(threadId) { mutableStateOf(false) }
    // A failed query is ignored, which leaves state null and the controls hidden.
    LaunchedEffect(threadId) { runCatching { jo(m.rpc.query("threads.getState", obj("messageId" to threadId))) }.onSuccess { state.value = it } }
    val current = state.value ?: return
    // Applies a state change against the latest known revision, then reloads the thread state.
    fun update(values: JSONObject) {
        // Refuses a second submission while one is running, and reads the latest state instead of
        // the snapshot drawn on screen.
        if (busy.value) return; val current = state.value ?: return; busy.value = true
        m.run {
            try {
                // This writes into the caller's values object; a missing revision is sent as 0.
                values.put("messageId", threadId).put("expectedRevision", current.optInt("revision"))
                // Whether this call succeeds or throws, the finally block reloads state and clears
                // busy.
                m.rpc.mutate("threads.updateState", values)
            } finally { runCatching { jo(m.rpc.query("threads.getState", obj("messageId" to threadId))) }.onSuccess { state.value = it }; busy.value = false }
        }
    }
    Column(Modifier.padding(horizontal = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton({
                // Unlike update, this sends no expectedRevision and reloads state only if the
                // mutation succeeds; finally still clears busy.
                busy.value = true; m.run { try { m.rpc.mutate("threads.follow", obj("messageId" to threadId, "following" to !current.optBoolean("following"))); state.value = jo(m.rpc.query("threads.getState", obj("messageId" to threadId))) } finally { busy.value = false } }
            }, enabled = !busy.value) { Text(if (current.optBoolean("following")) m.t("取消关注", "Unfollow") else m.t("关注讨论", "Follow")) }
            // Editors and managers see this button, but while the thread is locked only managers
            // can press it.
            if (current.optBoolean("canEdit") || current.optBoolean("canManage")) TextButton({ update(obj("archived" to !current.optBoolean("archived"))) }, enabled = !busy.value && (!current.optBoolean("locked") || current.optBoolean("canManage"))) { Text(if (current.optBoolean("archived")) m.t("恢复", "Reopen") else m.t("归档", "Archive")) }
            if (current.optBoolean("canManage")) TextButton({ update(obj("locked" to !current.optBoolean("locked"))) }, enabled = !busy.value) { Text(if (current.optBoolean("locked")) m.t("解锁", "Unlock") else m.t("锁定", "Lock")) }
        }
        if (current.optBoolean("locked")) Text(m.t("讨论已锁定", "Thread is locked"), color = MaterialTheme.colorScheme.error)
        if (current.optBoolean("archived")) Text(m.t("讨论已归档", "Thread is archived"))
    }
}
