/*
 * Button in a lazy list item that calls load for earlier notifications, sharing the busy, cursor,
 * alive, conflicts and inbox state with RefreshButton.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class LoadEarlierButton(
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
            onClick={ load(m, busy, cursor, alive, conflicts, inbox, true) },
            enabled=!busy.value
        ) { EarlierNotificationsLabel(m).run { Content() } }
    }
}
