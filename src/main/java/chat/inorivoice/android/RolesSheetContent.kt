package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

/**
 * Renders the roles sheet from server data held in shared state; the save and edit flows update
 * the same state objects.
 */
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
            // The bar stays visible until the first load completes.
            if (!rolesSheetLoaded(loaded)) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The create button appears only when the server data sets canManage; an empty
            // JSONObject opens the editor for a new role.
            if (rolesSheetData(data).optBoolean("canManage")) {
                TextButton({ setRolesSheetEdit(edit, JSONObject()) }) { RolesSheetCreateLabel(model) }
            }
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                val comparator = RolesSheetRankComparator()
                val list = rows(rolesSheetData(data), "roles").sortedWith(RolesSheetThenComparator(comparator))
                items(list.size) { index ->
                    RolesSheetRoleItem(list, index, model, data, edit, rankRole, rankText)
                }
                // The empty message waits for loading to finish, so a list that is still loading
                // shows the progress bar instead of "no roles".
                if (rolesSheetLoaded(loaded) && rows(rolesSheetData(data), "roles").isEmpty()) item { RolesSheetEmptyText(model) }
            }
        }
    }
}
