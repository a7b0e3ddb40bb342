/*
 * Renders a full-width button inside a lazy-list item that sets model.page to "settings" when
 * clicked. Its inner content comes from an OwnProfileSettingsButtonContent built from the same
 * model.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class OwnProfileSettingsButton(
    private val model: InoriModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Button(
            onClick = { model.page = "settings" },
            modifier = Modifier.fillMaxWidth(),
            content = OwnProfileSettingsButtonContent(model),
        )
    }
}
