/*
 * Renders a 48 dp filled tonal icon button for a lazy-list item whose click runs the
 * caller-supplied directory callback.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ServerRailDiscoverButton(
    private val directory: () -> Unit,
    private val model: InoriModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        FilledTonalIconButton(
            onClick = directory,
            modifier = Modifier.size(48.dp),
            content = { ServerRailDiscoverIcon(model)() },
        )
    }
}
