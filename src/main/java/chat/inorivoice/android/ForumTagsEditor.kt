/*
 * Edits a shared list of forum tag drafts in place. Each row's name field, moderator switch and
 * remove button write straight into the SnapshotStateList, and a final button appends a fresh
 * draft.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID

@Composable
internal fun ForumTagsEditor(m: InoriModel, tags: SnapshotStateList<ForumTagDraft>) {
    // Iterates a copy of the list, so a removal during composition does not change the loop being
    // run.
    tags.toList().forEachIndexed { index, tag ->
        Column(Modifier.padding(vertical = 6.dp)) {
            // Names are cut to 30 characters.
            OutlinedTextField(tag.name, { tags[index] = tag.copy(name = it.take(30)) }, label = { Text(m.t("标签名称", "Tag name")) })
            SwitchRow(
                m.t("仅管理者可选", "Moderator only"),
                tag.moderated,
            ) { tags[index] = tags[index].copy(moderated = it) }
            TextButton({ tags.removeAt(index) }) { Text(m.t("删除标签", "Remove tag")) }
        }
    }
    // Adding stops at 20 tags. The new id is a random UUID with its dashes stripped.
    TextButton({ tags.add(ForumTagDraft(UUID.randomUUID().toString().replace("-", ""), m.t("新标签", "New tag"), false)) }, enabled = tags.size < 20) { Text(m.t("新增标签", "Add tag")) }
}
