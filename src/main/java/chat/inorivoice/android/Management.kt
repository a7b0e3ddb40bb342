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
import androidx.compose.material3.Button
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
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RolesSheet(m: InoriModel, close: () -> Unit): Unit = with(m) {
    var data by remember { mutableStateOf(JSONObject()) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var rankRole by remember { mutableStateOf<JSONObject?>(null) }
    var rankText by remember { mutableStateOf("") }
    var rankSaving by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    fun refresh() {
        m.run {
            // Each call replaces the whole snapshot. Loaded stays true after the first load, so
            // later refreshes show the old list until the new one arrives.
            data = jo(rpc.query("communities.roles.list", obj("communityId" to community)))
            loaded = true
        }
    }

    // Keyed on the community, so switching communities reloads the roles instead of keeping the
    // previous community's list.
    LaunchedEffect(community) { refresh() }
    ModalBottomSheet(onDismissRequest = close) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(t("\u8eab\u4efd\u7ec4", "Roles"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            if (!loaded) Text(t("\u6b63\u5728\u52a0\u8f7d...", "Loading..."), color = MaterialTheme.colorScheme.onSurfaceVariant)
            data.permArray("roles").forEach { role ->
                OutlinedButton(onClick = { editing = role }, modifier = Modifier.fillMaxWidth()) { Text(role.s("name")) }
            }
            Spacer(Modifier.height(12.dp)); Text(t("\u6210\u5458\u7b49\u7ea7", "Member levels"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            data.permArray("members").forEach { member ->
                val user = member.s("user"); val profile = data.permArray("profiles").firstOrNull { it.s("user") == user }
                // A rank of 0 is treated as unset. The field starts blank and the label shows the
                // placeholder instead of "Lv 0".
                OutlinedButton(onClick = { rankRole = member; rankText = profile?.optInt("rank")?.takeIf { it != 0 }?.toString().orEmpty() }, modifier = Modifier.fillMaxWidth()) { Text(profile?.s("name").orEmpty().ifBlank { user } + " \u00b7 Lv " + (profile?.optInt("rank")?.takeIf { it != 0 } ?: t("\u672a\u8bbe", "—"))) }
            }
        }
    }
    // Input keeps only digits and at most 7 of them, so toIntOrNull cannot overflow (9999999 fits
    // in Int). A blank field sends rank 0. Dismissing is blocked while a save is in flight.
    rankRole?.let { member ->
        AlertDialog(onDismissRequest = { if (!rankSaving) rankRole = null }, title = { Text(t("\u8c03\u6574\u7b49\u7ea7", "Set level") + " · " + member.s("name")) }, text = { Column { Text(t("\u6570\u503c\u8d8a\u5927\u7b49\u7ea7\u8d8a\u9ad8\uff0c\u53ea\u80fd\u8c03\u6574\u4f4e\u4e8e\u81ea\u5df1\u7684\u8eab\u4efd\u7ec4\u3002", "Larger numbers rank higher. You can only manage roles below your own.")); OutlinedTextField(rankText, onValueChange = { rankText = it.filter(Char::isDigit).take(7) }, label = { Text(t("\u7b49\u7ea7", "Level")) }, singleLine = true) } }, confirmButton = { TextButton(onClick = { rankSaving = true; action("communities.member.rank.set", obj("communityId" to community, "memberKey" to member.optString("key"), "user" to member.s("user"), "rank" to (rankText.toIntOrNull() ?: 0))) { refresh(); rankSaving = false; rankRole = null } }, enabled = !rankSaving) { Text(t("\u4fdd\u5b58", "Save")) } }, dismissButton = { TextButton(onClick = { rankRole = null }, enabled = !rankSaving) { Text(t("\u53d6\u6d88", "Cancel")) } })
    }
    // The editor's save callback closes the editor first and then reloads, so the list reflects
    // the change.
    editing?.let { RoleEditor(m, data, it, { editing = null }) { editing = null; refresh() } }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoleEditor(m: InoriModel, data: JSONObject, role: JSONObject, close: () -> Unit, saved: () -> Unit): Unit = with(m) {
    var name by remember { mutableStateOf(role.s("name")) }
    var color by remember { mutableStateOf(role.s("color", "#5865F2")) }
    var hoist by remember { mutableStateOf(role.optBoolean("hoist")) }
    var mentionable by remember { mutableStateOf(role.optBoolean("mentionable")) }
    var position by remember { mutableStateOf(role.optInt("position", 1).toString()) }
    // State is seeded once from the role, and the edits stay local until Save sends them.
    val permissions = remember { mutableStateListOf<String>().apply { addAll(role.optJSONArray("permissions").strings()) } }
    val channelPermissions = remember { mutableStateListOf<String>().apply { addAll(role.optJSONArray("channelPermissions").strings()) } }
    var confirmDelete by remember { mutableStateOf<JSONObject?>(null) }

    ModalBottomSheet(onDismissRequest = close) {
        val canManage = data.permSet("permissions").any { it == "admin" || it == "community.roles.manage" }
        // If hierarchyRank is missing, it is treated as unlimited, so any role below Int.MAX_VALUE
        // passes the rank check.
        val hierarchyRank = data.optInt("hierarchyRank", Int.MAX_VALUE)
        val roleRank = role.optInt("rank")
        // The everyone role is recognised only by its id, "@ev." followed by the community.
        val isEveryone = role.id() == ("@ev." + community)
        // This is a strict comparison. A role equal in rank to the caller's own is not editable,
        // for example rank 5 against hierarchyRank 5.
        val hierarchyAllowed = canManage && roleRank < hierarchyRank
        // The everyone role stays read-only here even when the rank check passes.
        val editable = hierarchyAllowed && !isEveryone
        val grantablePermissions = data.permSet("grantablePermissions")
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(name.ifBlank { t("\u8eab\u4efd\u7ec4", "Role") }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            if (role.optBoolean("default")) Text(t("\u9ed8\u8ba4\u8eab\u4efd\u7ec4\u4e0d\u80fd\u5220\u9664\u3002", "The default role cannot be deleted."), color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(name, { name = it }, label = { Text(t("\u540d\u79f0", "Name")) }, singleLine = true, enabled = editable, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(color, { color = it }, label = { Text(t("\u989c\u8272", "Color")) }, singleLine = true, enabled = editable, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(position, { position = it.filter(Char::isDigit) }, label = { Text(t("\u4f18\u5148\u7ea7", "Position")) }, singleLine = true, enabled = editable, supportingText = { Text(t("\u6570\u5b57\u8d8a\u5927\uff0c\u7b49\u7ea7\u8d8a\u9ad8\uff1b\u4e0d\u80fd\u8c03\u6574\u9ad8\u4e8e\u6216\u7b49\u4e8e\u81ea\u5df1\u7684\u8eab\u4efd\u7ec4\u3002", "Higher numbers mean higher authority. You cannot edit equal or higher roles.")) }, modifier = Modifier.fillMaxWidth())
            SwitchRow(t("\u5728\u6210\u5458\u5217\u8868\u5355\u72ec\u663e\u793a", "Show separately"), hoist) { hoist = it }
            SwitchRow(t("\u5141\u8bb8\u63d0\u53ca", "Mentionable"), mentionable) { mentionable = it }
            Text(t("\u7fa4\u7ec4\u6743\u9650", "Community permissions"), fontWeight = FontWeight.SemiBold)
            // No switches are listed unless the role is editable. "admin" is always offered, and
            // other permissions only if they are grantable.
            data.permArray("permissionCatalog").filter { editable && (it.s("permission") == "admin" || grantablePermissions.contains(it.s("permission"))) }.forEach { switch -> val key = switch.s("permission"); SwitchRow(switch.s("label").ifBlank { key }, key in permissions) { checked -> if (checked) permissions += key else permissions -= key } }
            Text(t("\u9891\u9053\u6743\u9650\u9ed8\u8ba4", "Channel defaults"), fontWeight = FontWeight.SemiBold)
            data.permArray("channelPermissionCatalog").filter { editable && (it.s("permission") == "admin" || grantablePermissions.contains(it.s("permission"))) }.forEach { switch -> val key = switch.s("permission"); SwitchRow(switch.s("label").ifBlank { key }, key in channelPermissions) { checked -> if (checked) channelPermissions += key else channelPermissions -= key } }
            if (!canManage) Text(t("\u4f60\u7f3a\u5c11\u7ba1\u7406\u8eab\u4efd\u7ec4\u6240\u9700\u6743\u9650\u3002", "You don't have the permission needed to manage roles."), color = MaterialTheme.colorScheme.error)
            else if (!hierarchyAllowed) Text(t("\u53ea\u80fd\u7f16\u8f91\u4f4e\u4e8e\u81ea\u5df1\u8eab\u4efd\u7ec4\u7684\u7b49\u7ea7\u3002\u5fc5\u987b\u5148\u4e3a\u81ea\u5df1\u5206\u914d\u66f4\u9ad8\u8eab\u4efd\u7ec4\u3002", "You can only edit roles below your authority. Assign yourself a higher role first."), color = MaterialTheme.colorScheme.error)
            else if (isEveryone) Text(t("\u9ed8\u8ba4\u8eab\u4efd\u7ec4\u4e0d\u80fd\u6539\u540d\u6216\u6539\u5176\u6d88\u606f/\u8bed\u97f3\u6743\u9650\uff1b\u5220\u9664\u4ecd\u53d7\u5934\u50cf\u6743\u9650\u9650\u5236\u3002", "The default role's name and chat/voice permissions cannot be changed. Deletion still requires Avatars."), color = MaterialTheme.colorScheme.error)
            // A blank or overflowing position falls back to the role's rank. For example,
            // "99999999999" fails toIntOrNull and sends roleRank. When the role is not editable,
            // an empty value object is sent.
            Button(onClick = {
                val value = JSONObject()
                if (editable) value.put("name", name).put("color", color).put("position", position.toIntOrNull() ?: roleRank).put("hoist", hoist).put("mentionable", mentionable).put("permissions", JSONArray(permissions)).put("channelPermissions", JSONArray(channelPermissions))
                action("communities.roles.update", obj("communityId" to community, "roleId" to role.id(), "value" to value)) { saved() }
            }, enabled = canManage && (editable || hierarchyAllowed), modifier = Modifier.fillMaxWidth()) { Text(if (editable) t("\u4fdd\u5b58\u8eab\u4efd\u7ec4", "Save role") else t("\u66f4\u65b0\u5934\u50cf\u6743\u9650", "Save avatar permissions")) }
            // Default and everyone roles cannot be deleted, and neither can roles at or above the
            // caller's rank.
            TextButton({ confirmDelete = role }, enabled = hierarchyAllowed && !role.optBoolean("default") && !isEveryone, modifier = Modifier.fillMaxWidth()) { Text(t("\u5220\u9664\u8eab\u4efd\u7ec4", "Delete role"), color = MaterialTheme.colorScheme.error) }
        }
    }
    // The dialog closes at once. saved runs only from the action callback.
    if (confirmDelete != null) AlertDialog({ confirmDelete = null }, { TextButton({ action("communities.roles.delete", obj("communityId" to community, "roleId" to role.id())) { saved() }; confirmDelete = null }) { Text(t("\u5220\u9664", "Delete")) } }, dismissButton = { TextButton({ confirmDelete = null }) { Text(t("\u53d6\u6d88", "Cancel")) } }, title = { Text(t("\u5220\u9664\u8eab\u4efd\u7ec4\uff1f", "Delete role?")) })
}

@Composable
fun SwitchRow(label: String, checked: Boolean, change: (Boolean) -> Unit) = Row(Modifier.fillMaxWidth()) {
    // The weight pushes the switch to the row's end whatever the label length.
    Text(label, Modifier.weight(1f).padding(vertical = 14.dp))
    Switch(checked, change)
}
