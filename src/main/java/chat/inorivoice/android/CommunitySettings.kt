/*
 * Shows a bottom sheet for editing the community whose id matches m.community, seeding local
 * editable state from that community's stored values once, when the sheet is first composed. Users
 * without MANAGE_SETTINGS see read-only text fields and no other controls. Image picks go through
 * the system document picker, and pendingImageSlot must be set before each launch so the single
 * result callback knows which image the document is for. Saving sends a "communities.update"
 * action with the edited values and closes the sheet only after that action reports no failure.
 */
package chat.inorivoice.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityEditor(m: InoriModel, close: () -> Unit) {
    // If no loaded community matches the current id, the composable returns early and no sheet is
    // shown at all.
    val community = m.communities.firstOrNull { it.id() == m.community } ?: return
    // These remember calls take no key, so the edits survive recomposition but are not reset if
    // the community's stored values change while the sheet stays open.
    val name = remember { mutableStateOf(community.s("name")) }
    val description = remember { mutableStateOf(community.s("description")) }
    val discoverable = remember { mutableStateOf(community.optBoolean("isDiscoverable")) }
    val accent = remember { mutableStateOf(community.s("accent", "rose")) }
    // Which image the picked document is for: "icon" or "banner".
    val pendingImageSlot = remember { mutableStateOf("icon") }
    val context = LocalContext.current
    // A cancelled pick yields a null uri and does nothing; otherwise the slot value is read when
    // the result arrives, not when the picker was launched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { m.run { _ -> m.pickerAction(context, it, pendingImageSlot.value) } }
    }
    val manageSettings = m.can("MANAGE_SETTINGS")
    ModalBottomSheet(onDismissRequest = close) {
        Column(
            Modifier
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
        ) {
            Text(m.t("服务器设置", "Server settings"), fontSize = 24.sp)
            OutlinedTextField(
                name.value,
                { name.value = it },
                label = { Text(m.t("名称", "Name")) },
                readOnly = !manageSettings,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                description.value,
                { description.value = it },
                label = { Text(m.t("简介", "Description")) },
                readOnly = !manageSettings,
                modifier = Modifier.fillMaxWidth(),
            )
            // Every control from here down, including Save, exists only for users with the
            // permission.
            if (manageSettings) {
                Row {
                    TextButton({
                        pendingImageSlot.value = "icon"
                        picker.launch(arrayOf("image/*"))
                    }) { Text(m.t("选择圆角图标", "Choose rounded icon")) }
                    TextButton({
                        pendingImageSlot.value = "banner"
                        picker.launch(arrayOf("image/*"))
                    }) { Text(m.t("选择封面", "Choose banner")) }
                }
                // Communities whose systemKey is "devblog" get no discovery switch, yet the save
                // below still sends the discoverable value loaded for them.
                if (community.s("systemKey") != "devblog") {
                    SwitchRow(
                        m.t("显示在公开服务器目录", "List in server discovery"),
                        discoverable.value,
                    ) { discoverable.value = it }
                }
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                ) {
                    // The palette is fixed: if the stored accent is not one of these five, no chip
                    // appears selected, and that accent is saved back unchanged unless a chip is
                    // tapped.
                    listOf("rose", "violet", "ocean", "mint", "amber").forEach { candidate ->
                        FilterChip(
                            accent.value == candidate,
                            { accent.value = candidate },
                            { Text(candidate) },
                            modifier = Modifier.padding(end = 6.dp),
                        )
                    }
                }
                // The button is disabled for a blank or whitespace-only name, so the trimmed name
                // it sends is never empty; the description is sent untrimmed.
                Button(
                    {
                        m.action(
                            "communities.update",
                            obj(
                                "communityId" to m.community,
                                "name" to name.value.trim(),
                                "description" to description.value,
                                "accent" to accent.value,
                                "isDiscoverable" to discoverable.value,
                            ),
                        ) { failed ->
                            // Closing waits for the action's callback, so the sheet stays open
                            // until it runs; a failed save keeps it open with its error shown.
                            if (failed == null) {
                                // The account data is refreshed before the sheet closes.
                                m.refreshAccount()
                                close()
                            }
                        }
                    },
                    enabled = name.value.isNotBlank(),
                ) { Text(m.t("保存", "Save")) }
            }
        }
    }
}
