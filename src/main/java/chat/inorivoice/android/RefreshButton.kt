/*
 * Draws the refresh control of a lazy list item: a button that calls load with the shared busy,
 * cursor, alive, conflicts and inbox state, and a full-width progress bar below it while
 * busy.value is true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class RefreshButton(
    private val m: InoriModel,
    private val busy: MutableState<Boolean>,
    private val cursor: MutableIntState,
    private val alive: MutableState<Boolean>,
    private val conflicts: MutableState<List<JSONObject>>,
    private val inbox: MutableState<List<JSONObject>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        TextButton(
            onClick={ load(m, busy, cursor, alive, conflicts, inbox) },
            enabled=!busy.value
        ) { RefreshLabel(m).run { Content() } }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
