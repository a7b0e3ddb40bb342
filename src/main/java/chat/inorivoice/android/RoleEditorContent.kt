/*
 * Renders a scrollable role editor form whose fields read and write MutableState values and
 * snapshot lists owned by the caller, so every edit is visible outside this class at once. The
 * permission checkboxes add and remove names directly in the two permission lists, and the Save
 * button later turns those lists into the request body. Save checks position and color, then sends
 * a create action when the role id is 0 and an update action otherwise, calling saved when the
 * action's callback runs. For an existing role the form also lists users with switches that send
 * assign actions.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state of its own; data is read for the supported and own permission arrays, ownPosition
 * and the assignments rows used below.
 */
internal class RoleEditorContent(
    private val model: InoriModel,
    private val channelPermissions: SnapshotStateList<String>,
    private val permissions: SnapshotStateList<String>,
    private val data: JSONObject,
    private val role: JSONObject,
    private val saved: () -> Unit,

    private val name: MutableState<String>,
    private val color: MutableState<String>,
    private val position: MutableState<String>,
    private val hoist: MutableState<Boolean>,
    private val mention: MutableState<Boolean>,
    private val member: MutableState<JSONObject>
) {
    @Composable
    fun ColumnScope.Content() {
        // The 650dp height cap plus vertical scrolling keep long permission lists inside the
        // surrounding layout.
        Column(
        modifier = Modifier
            .heightIn(max=650.dp)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            (model.t("编辑身份组", "Edit role")),
            fontSize = 24.sp
        )
        OutlinedTextField(
            value=name.value,
            onValueChange={ name.value = it },
            modifier = Modifier
                .fillMaxWidth(),
            label={ Text((model.t("名称", "Name"))) }
        )
        ColorPalette(
            model,
            color.value,
            { color.value = it }
        )
        OutlinedTextField(
            value=position.value,
            onValueChange={ position.value = it.filter { character -> character.isDigit() } },
            label={ Text((model.t("层级", "Position"))) }
        )
        SwitchRow(
            (model.t("单独显示成员", "Display members separately")),
            hoist.value,
            { hoist.value = it }
        )
        SwitchRow(
            (model.t("允许提及身份组", "Allow mentioning this role")),
            mention.value,
            { mention.value = it }
        )
        // Each entry is the supported key, the list its checkboxes edit, and the key for what the
        // user may grant, matching the save body.
        listOf(
            Triple(
                "supportedChannelPermissions",
                channelPermissions,
                "ownChannelPermissions"
            ),
            Triple(
                "supportedPermissions",
                permissions,
                "ownPermissions"
            )
        ).forEach { (
        key,
        values,
        own) ->
            strings(data.optJSONArray(key)).forEach { permission ->
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A checkbox is editable only when the permission also appears in the own
                    // array for that group; permissions already in the list but missing from it
                    // stay checked, can't be toggled, and are still sent on save.
                    Checkbox(
                        values.contains(permission),
                        { checked ->
                            if (checked) {
                                values.add(permission)
                            } else {
                                values.remove(permission)
                            }
                        },
                        enabled = strings(data.optJSONArray(own)).contains(permission)
                    )
                    Text(
                        permissionLabel(model, permission),
                        modifier = Modifier.padding(top = 12.dp)
                    )
                }
            }
        }
        Button({
            // Empty or unparsable input becomes 0 and is rejected. With ownPosition 5, "3" passes
            // while "5" and "0" fail, so a role can only sit below the user's own.
            val value = position.value.toIntOrNull() ?: 0
            if (value < 1 || value >= data.optInt("ownPosition")) {
                model.setError(model.t("层级必须低于你自己的身份组", "Position must be below your own role"))
                return@Button
            }
            // An empty color is allowed; otherwise it must be # plus six hex digits, so "#1a2B3c"
            // passes and "#123" fails.
            if (color.value.isNotEmpty() && !"#[0-9a-fA-F]{6}".toRegex().matches(color.value)) {
                model.setError(model.t("颜色格式不正确", "Invalid color"))
                return@Button
            }
            // The permission arrays are built from the lists' contents at the moment Save is
            // pressed.
            val body = obj(
                "communityId" to (model.community),
                "name" to (name.value.trim()),
                "color" to (color.value),
                "position" to (value),
                "hoist" to (hoist.value),
                "mentionable" to (mention.value),
                "permissions" to (JSONArray(permissions)),
                "channelPermissions" to (JSONArray(channelPermissions))
            )
            // roleId is added only for an existing role, matching the update action chosen below.
            if (id(role) != 0)
            body.put("roleId", id(role))
            model.action(
                if (id(role) == 0)
                "communities.roles.create"
            else
                "communities.roles.update",
                body,
                { saved() }
            )
        }, enabled=name.value.isNotBlank()) {
            Text((model.t("保存", "Save")))
        }
        if (id(role) != 0) {
            Text(
                (model.t("成员", "Members")),
                fontSize = 18.sp
            )
            // Assignment state comes only from the assignments rows in data, so a switch does not
            // change locally when tapped; it shows the new state only after data is replaced.
            model.users.forEach { user ->
                val assigned = rows(
                    data,
                    "assignments"
                ).any {
                    // A row counts only when both its roleId and its userId match the current role
                    // and user.
                    id(it, "roleId") == id(role)
                            && id(it, "userId") == id(user)
                }
                SwitchRow(
                    s(user, "name"),
                    assigned,
                    { checked ->
                        model.action(
                            "communities.roles.assign",
                            obj(
                                "communityId" to (model.community),
                                "roleId" to (id(role)),
                                "userId" to (id(user)),
                                "assigned" to (checked)
                            ),
                            { saved() }
                        )
                    }
                )
            }
            // Writes this role object into member; nothing else in this form reads member.
            TextButton({ member.value = role }) {
                Text((model.t("清除", "Clear")))
            }
        }
    }
    }
}
