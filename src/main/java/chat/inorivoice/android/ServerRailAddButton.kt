/*
 * Renders a 48 dp filled tonal icon button for a lazy-list item; tapping it runs the
 * caller-supplied menu callback and nothing else.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ServerRailAddButton(
    private val menu: () -> Unit,
    private val model: InoriModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        FilledTonalIconButton(
            onClick = menu,
            modifier = Modifier.size(48.dp),
            content = { ServerRailAddIcon(model)() },
        )
    }
}
