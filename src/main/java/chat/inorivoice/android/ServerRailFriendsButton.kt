/*
 * Renders the rail's friends button: a 48 dp rounded-square tonal icon button that sets model.tab
 * to "friends" and shows the messages icon. Its colours are derived from model.tab during
 * composition, so it is highlighted only while that tab is active.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ServerRailFriendsButton(
    private val model: InoriModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Plain string comparison; any other tab value, including "home", leaves the button in its
        // unselected colours.
        val selected = model.tab == "friends"
        FilledTonalIconButton(
            onClick = { model.tab = "friends" },
            modifier = Modifier.size(48.dp),
            shape = RoundedCornerShape(16.dp),
            colors = IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
            ),
            content = { ServerRailMessagesIcon(model)() },
        )
    }
}
