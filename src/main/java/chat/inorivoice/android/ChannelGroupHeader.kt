/*
 * Draws a clickable header row for a channel group in a lazy list, with a chevron icon and the
 * group name. Whether the group is collapsed is kept in a shared snapshot map keyed by group id,
 * so a toggle here recomposes anything that reads that map.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class ChannelGroupHeader(
    private val collapsed: SnapshotStateMap<Int, Boolean>,
    private val group: JSONObject,
) {
    @Composable operator fun invoke(item: LazyItemScope) {
        // A group with no entry counts as expanded, so the first click stores true; each later
        // click flips the stored value.
        val toggle = { collapsed[group.id()] = collapsed[group.id()] != true }
        val base = Modifier.fillMaxWidth().clickable(onClick = toggle)
        // heightIn sets only a 36dp minimum, so the row can grow taller if its content needs it.
        val modifier = base.heightIn(36.dp).padding(top = 8.dp, bottom = 4.dp)
        // The chevron animates to -90 degrees when the group is collapsed and back to 0 when it is
        // expanded.
        val turn by animateFloatAsState(if (collapsed[group.id()] == true) -90f else 0f, label = "category")
        Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(InoriIcons.expandMore, null, Modifier.size(16.dp).rotate(turn))
            Text(group.s("name"), color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
