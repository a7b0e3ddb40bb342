/*
 * Renders a given heading string as muted, semibold 14sp text, with more space above it than
 * below.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A lazy-list item's content for one heading row.
 */
internal class SettingsHubSectionHeading(
    private val heading: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // With 18dp above and 6dp below, the heading sits closer to the item after it than to the
        // one before it.
        androidx.compose.material3.Text(
            text = heading,
            modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
