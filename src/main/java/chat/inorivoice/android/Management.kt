/*
 * Compose screens for managing a community's roles and member levels. RolesSheet loads the roles
 * data into state it shares with RolesSheetContent and RolesSheetSaveButton, then opens either a
 * level dialog or RoleEditor from that state. Each save or delete goes through action, and when it
 * completes the sheet calls refresh to reload the data. RoleEditor fills its form state from one
 * role object and enables Delete only when canManage is set and the role sits below the caller's
 * ownPosition. SwitchRow is a labelled toggle row.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/**
 * A bottom sheet that lists roles and members; it stays open until close is called from
 * onDismissRequest.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RolesSheet(m: InoriModel, close: () -> Unit): Unit = with(m) {
    // The states RolesSheetContent and RolesSheetSaveButton share with this sheet.
    val dataState = remember { mutableStateOf(JSONObject()) }; var data by dataState
    // While this holds a role, RoleEditor is shown for it, and closing or saving the editor sets
    // it back to null.
    val editingState = remember { mutableStateOf<JSONObject?>(null) }; var editing by editingState
    // The object whose level dialog is open. If it has a "user" key, Save sets that member's rank;
    // otherwise RolesSheetSaveButton handles it as a role.
    val rankRoleState = remember { mutableStateOf<JSONObject?>(null) }; var rankRole by rankRoleState
    // The level field's text, kept to digits only by the dialog's onValueChange.
    val rankTextState = remember { mutableStateOf("") }; var rankText by rankTextState
    // True from the moment the member rank request is sent until its callback runs; while true,
    // Save, Cancel and dismissing are all disabled.
    val rankSavingState = remember { mutableStateOf(false) }; var rankSaving by rankSavingState
    // Passed to both refreshRolesSheet and RolesSheetContent, so the content can show whether data
    // has arrived.
    val loadedState = remember { mutableStateOf(false) }
    // Reloads dataState through refreshRolesSheet. It runs when the community changes and after
    // each save or delete.
    fun refresh() = m.run { refreshRolesSheet(m, dataState, loadedState) }

    // Keyed on community, so switching communities cancels the running load and starts a new one.
    LaunchedEffect(community) { refresh() }
    ModalBottomSheet(onDismissRequest = close) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // RolesSheetContent returns a composable lambda, and the trailing () invokes it inside
            // this Column.
            RolesSheetContent(m, loadedState, dataState, editingState, rankRoleState, rankTextState)()
            Spacer(Modifier.height(12.dp)); Text(t("\u6210\u5458\u7b49\u7ea7", "Member levels"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Each member's profile is matched by its "user" value. For example, name "Ann" with
            // rank 5 shows "Ann · Lv 5". A rank of 0 or no profile shows the placeholder text, and
            // a blank name falls back to the user value.
            data.permArray("members").forEach { member ->
                val user = member.s("user"); val profile = data.permArray("profiles").firstOrNull { it.s("user") == user }
                // Opening the dialog pre-fills the level. A rank of 0 leaves the field empty, so
                // saving it unchanged sends 0 again.
                OutlinedButton(onClick = { rankRole = member; rankText = profile?.optInt("rank")?.takeIf { it != 0 }?.toString().orEmpty() }, modifier = Modifier.fillMaxWidth()) { Text(profile?.s("name").orEmpty().ifBlank { user } + " \u00b7 Lv " + (profile?.optInt("rank")?.takeIf { it != 0 } ?: t("\u672a\u8bbe", "—"))) }
            }
        }
    }
    // As wide as the screen, as TextForm. One dialog sets a member's level (member.rank.set) or a role's position (RolesSheetSaveButton).
    // Input keeps only digits and at most 7 of them, so toIntOrNull cannot overflow (9999999 fits
    // in Int). A blank field sends rank 0. Dismissing is blocked while a save is in flight.
    rankRole?.let { member ->
        AlertDialog(onDismissRequest = { if (!rankSaving) rankRole = null }, properties = DialogProperties(usePlatformDefaultWidth = false), title = { Text(t("\u8c03\u6574\u7b49\u7ea7", "Set level") + " · " + member.s("name")) }, text = { Column { Text(t("\u6570\u503c\u8d8a\u5927\u7b49\u7ea7\u8d8a\u9ad8\uff0c\u53ea\u80fd\u8c03\u6574\u4f4e\u4e8e\u81ea\u5df1\u7684\u8eab\u4efd\u7ec4\u3002", "Larger numbers rank higher. You can only manage roles below your own.")); OutlinedTextField(rankText, onValueChange = { rankText = it.filter(Char::isDigit).take(7) }, label = { Text(t("\u7b49\u7ea7", "Level")) }, singleLine = true) } }, confirmButton = { if (!member.has("user")) RolesSheetSaveButton(m, member, rankSavingState, rankTextState, dataState, rankRoleState, loadedState)() else TextButton(onClick = { rankSaving = true; action("communities.member.rank.set", obj("communityId" to community, "memberKey" to member.optString("key"), "user" to member.s("user"), "rank" to (rankText.toIntOrNull() ?: 0))) { refresh(); rankSaving = false; rankRole = null } }, enabled = !rankSaving) { Text(t("\u4fdd\u5b58", "Save")) } }, dismissButton = { TextButton(onClick = { rankRole = null }, enabled = !rankSaving) { Text(t("\u53d6\u6d88", "Cancel")) } })
    }
    // Close only hides the editor; saved also reloads the roles data.
    editing?.let { RoleEditor(m, data, it, { editing = null }) { editing = null; refresh() } }
}

/** A role's sheet: RoleEditorContent's form (create, update, members), then what the hierarchy allows and Delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoleEditor(m: InoriModel, data: JSONObject, role: JSONObject, close: () -> Unit, saved: () -> Unit): Unit = with(m) {
    // Every field below is seeded only once, from role, when the editor first composes; a later
    // change to role does not reset them.
    val name = remember { mutableStateOf(role.s("name")) }
    // Used when the role has no color.
    val color = remember { mutableStateOf(role.s("color", "#5865F2")) }
    val hoist = remember { mutableStateOf(role.optBoolean("hoist")) }
    val mentionable = remember { mutableStateOf(role.optBoolean("mentionable")) }
    // Kept as text for the input field; it defaults to 1 when the role has no position.
    val position = remember { mutableStateOf(role.optInt("position", 1).toString()) }
    // Both are snapshot state lists, so edits made through RoleEditorContent recompose the form.
    val permissions = remember { mutableStateListOf<String>().apply { addAll(role.optJSONArray("permissions").strings()) } }
    val channelPermissions = remember { mutableStateListOf<String>().apply { addAll(role.optJSONArray("channelPermissions").strings()) } }
    val shown = remember { mutableStateOf(role) }
    // A non-null value opens the delete confirmation.
    var confirmDelete by remember { mutableStateOf<JSONObject?>(null) }

    ModalBottomSheet(onDismissRequest = close) {
        val canManage = data.optBoolean("canManage")
        // If ownPosition is missing, it is treated as unlimited, so any role below Int.MAX_VALUE
        // passes the rank check.
        val hierarchyRank = data.optInt("ownPosition", Int.MAX_VALUE)
        val roleRank = role.optInt("position")
        // The everyone role is recognised only by the id "@ev." followed by the community.
        val isEveryone = role.s("id") == ("@ev." + community)
        // Example: with ownPosition 5, a role at position 3 is allowed, but one at 5 or 6 is not.
        val hierarchyAllowed = canManage && roleRank < hierarchyRank
        // RoleEditorContent is built again on each composition, and Content is called with it as
        // the receiver.
        with(RoleEditorContent(m, channelPermissions, permissions, data, role, saved, name, color, position, hoist, mentionable, shown)) { Content() }
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only one of the three messages in the if/else-if chain below is shown, the first
            // that applies. This default-role note is separate from that chain.
            if (role.optBoolean("default")) Text(t("\u9ed8\u8ba4\u8eab\u4efd\u7ec4\u4e0d\u80fd\u5220\u9664\u3002", "The default role cannot be deleted."), color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (!canManage) Text(t("\u4f60\u7f3a\u5c11\u7ba1\u7406\u8eab\u4efd\u7ec4\u6240\u9700\u6743\u9650\u3002", "You don't have the permission needed to manage roles."), color = MaterialTheme.colorScheme.error)
            else if (!hierarchyAllowed) Text(t("\u53ea\u80fd\u7f16\u8f91\u4f4e\u4e8e\u81ea\u5df1\u8eab\u4efd\u7ec4\u7684\u7b49\u7ea7\u3002\u5fc5\u987b\u5148\u4e3a\u81ea\u5df1\u5206\u914d\u66f4\u9ad8\u8eab\u4efd\u7ec4\u3002", "You can only edit roles below your authority. Assign yourself a higher role first."), color = MaterialTheme.colorScheme.error)
            else if (isEveryone) Text(t("\u9ed8\u8ba4\u8eab\u4efd\u7ec4\u4e0d\u80fd\u6539\u540d\u6216\u6539\u5176\u6d88\u606f/\u8bed\u97f3\u6743\u9650\uff1b\u5220\u9664\u4ecd\u53d7\u5934\u50cf\u6743\u9650\u9650\u5236\u3002", "The default role's name and chat/voice permissions cannot be changed. Deletion still requires Avatars."), color = MaterialTheme.colorScheme.error)
            // Default and everyone roles cannot be deleted, and neither can roles at or above the
            // caller's rank, nor one not yet created.
            if (role.id() != 0) TextButton({ confirmDelete = role }, enabled = hierarchyAllowed && !role.optBoolean("default") && !isEveryone, modifier = Modifier.fillMaxWidth()) { Text(t("\u5220\u9664\u8eab\u4efd\u7ec4", "Delete role"), color = MaterialTheme.colorScheme.error) }
        }
    }
    // The dialog closes at once, while saved runs only when the delete request calls back. The id
    // sent comes from the editor's role, not from confirmDelete.
    if (confirmDelete != null) AlertDialog({ confirmDelete = null }, { TextButton({ action("communities.roles.delete", obj("communityId" to community, "roleId" to role.id())) { saved() }; confirmDelete = null }) { Text(t("\u5220\u9664", "Delete")) } }, dismissButton = { TextButton({ confirmDelete = null }) { Text(t("\u53d6\u6d88", "Cancel")) } }, title = { Text(t("\u5220\u9664\u8eab\u4efd\u7ec4\uff1f", "Delete role?")) })
}

/**
 * A label that fills the remaining width through weight, with the switch at the end. The change
 * callback receives the switch's new checked value.
 */
@Composable
fun SwitchRow(label: String, checked: Boolean, change: (Boolean) -> Unit) = Row(Modifier.fillMaxWidth()) {
    Text(label, Modifier.weight(1f).padding(vertical = 14.dp))
    Switch(checked, change)
}
