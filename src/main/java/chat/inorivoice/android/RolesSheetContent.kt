/*
 * Draws the roles-and-permissions sheet from shared Compose state. It shows a title and a hint, a
 * progress bar until the first load, and a capped-height list of roles sorted by descending
 * position and then name. The data state holds the JSON that refreshRolesSheet stores from
 * communities.roles.list, and its canManage flag reveals the create button and each row's level
 * button. Tapping a role or create writes the edit state, with an empty JSONObject for a new role.
 * A level button writes rankRole and seeds rankText, which RolesSheetSaveButton later reads.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class RolesSheetContent(
    private val model: InoriModel,
    private val loaded: MutableState<Boolean>,
    private val data: MutableState<JSONObject>,
    private val edit: MutableState<JSONObject?>,
    private val rankRole: MutableState<JSONObject?>,
    private val rankText: MutableState<String>,
) {
    @Composable operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(18.dp), Arrangement.Top, Alignment.Start) {
            Text(model.t("身份组与权限", "Roles & permissions"), fontSize = 24.sp)
            Text(model.t("等级越高越靠前；最高身份组决定姓名颜色。", "Higher roles appear first and determine name color."), style = MaterialTheme.typography.bodySmall)
            // The bar stays visible until refreshRolesSheet sets loaded to true, and later reloads
            // never reset loaded, so they show no bar.
            if (!rolesSheetLoaded(loaded)) LinearProgressIndicator(Modifier.fillMaxWidth())
            // optBoolean yields false when canManage is absent, so a response without the flag
            // hides every manager control.
            if (rolesSheetData(data).optBoolean("canManage")) {
                TextButton({ setRolesSheetEdit(edit, JSONObject()) }) { RolesSheetCreateLabel(model) }
            }
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                // Sorting happens inside the LazyColumn builder, so it reruns on each rebuild; for
                // example, positions 5 "b", 5 "a" and 9 "c" are ordered c, a, b.
                val list = rows(rolesSheetData(data), "roles").sortedWith(RolesSheetThenComparator(RolesSheetRankComparator()))
                items(list.size) { index ->
                    RolesSheetRoleItem(list, index, model, data, edit, rankRole, rankText)
                }
                // This only checks after loading, because before the first load the list is also
                // empty and the progress bar already covers that state.
                if (rolesSheetLoaded(loaded) && rows(rolesSheetData(data), "roles").isEmpty()) item { RolesSheetEmptyText(model) }
            }
        }
    }
}

// The roles sheet's shared state, read and written through these by RolesSheetContent and the position save.
internal fun rolesSheetLoaded(loaded: MutableState<Boolean>): Boolean = loaded.value
internal fun rolesSheetData(data: MutableState<JSONObject>): JSONObject = data.value
internal fun setRolesSheetEdit(edit: MutableState<JSONObject?>, value: JSONObject?) { edit.value = value }
internal fun rolesSheetRankSaving(saving: MutableState<Boolean>): Boolean = saving.value
internal fun rolesSheetRankText(text: MutableState<String>): String = text.value
internal fun setRolesSheetRankSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }
internal fun setRolesSheetRankRole(rankRole: MutableState<JSONObject?>, value: JSONObject?) { rankRole.value = value }

/** Reloads the roles sheet: the community's roles, the caller's position and permissions, members and assignments. */
internal suspend fun refreshRolesSheet(model: InoriModel, data: MutableState<JSONObject>, loaded: MutableState<Boolean>) {
    // If the request throws, the assignment and the line below are skipped, so data keeps its old
    // value and loaded keeps its old flag.
    data.value = model.request("communities.roles.list", obj("communityId" to model.community))
    loaded.value = true
}

/** Higher positions first. */
internal fun RolesSheetRankComparator(): Comparator<JSONObject> = compareByDescending { it.optInt("position") }

/**
 * Roles that tie on the first comparator are ordered by ascending name.
 */
internal fun RolesSheetThenComparator(first: Comparator<JSONObject>): Comparator<JSONObject> = first.thenBy { it.s("name") }

@Composable
internal fun RolesSheetCreateLabel(model: InoriModel) = Text(model.t("创建身份组", "Create role"))

@Composable
internal fun RolesSheetEmptyText(model: InoriModel) = Text(model.t("还没有身份组", "No roles yet"))

/** One role: a tap opens its editor; a manager's level button sets its position alone. */
@Composable
internal fun RolesSheetRoleItem(list: List<JSONObject>, index: Int, model: InoriModel, data: MutableState<JSONObject>, edit: MutableState<JSONObject?>, rankRole: MutableState<JSONObject?>, rankText: MutableState<String>) {
    val role = list[index]
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton({ setRolesSheetEdit(edit, role) }, Modifier.weight(1f)) { Text(role.s("name"), Modifier.fillMaxWidth()) }
        // This seeds the rank text from the role's current position, so a "Lv 7" row starts the
        // field at "7"; optInt gives 0 when position is missing.
        if (rolesSheetData(data).optBoolean("canManage")) TextButton({ rankText.value = role.optInt("position").toString(); rankRole.value = role }) {
            Text("Lv " + role.optInt("position"))
        }
    }
}
