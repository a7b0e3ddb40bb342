/*
 * Draws one rounded card that lists the given entries as tappable rows, each with an icon, a title
 * and a trailing chevron. Tapping a row writes that entry's key into the shared section state,
 * which is the only way a choice leaves this card.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each Triple in visible holds a key, an icon and a title, in that order, and only the key is
 * stored on tap.
 */
internal class SettingsHubSectionCard(
    private val visible: List<Triple<String, ImageVector, String>>,
    private val section: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Column {
                // Rows follow list order, and an empty list gives an empty card with no rows or
                // dividers.
                visible.forEachIndexed { index, (key, icon, title) ->
                    val open = remember(section, key) { { section.value = key } }
                    // Because clickable comes before heightIn and padding, the whole padded row,
                    // at least 60dp tall, is the touch target.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = open)
                            .heightIn(min = 60.dp)
                            .padding(horizontal = 18.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            icon,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                        )
                        // weight(1f) gives the title all the width the two icons leave, which
                        // pushes the chevron to the end.
                        Text(
                            text = title,
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 16.dp),
                            fontWeight = FontWeight.Medium,
                        )
                        Icon(
                            InoriIcons.chevronRight,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Dividers go only between rows: with three entries, indices 0 and 1 get one
                    // and index 2 does not.
                    if (index < visible.lastIndex) {
                        // The 58dp inset is 18dp row padding plus the 24dp icon plus 16dp title
                        // padding, so the line starts under the title text.
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 58.dp),
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
                        )
                    }
                }
            }
        }
    }
}
