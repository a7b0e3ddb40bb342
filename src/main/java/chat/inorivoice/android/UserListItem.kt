/*
 * Draws row i of a user list through UserRow, remembering one SelectUserAction per model and item
 * so recompositions reuse it.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class UserListItem(
    private val items: List<JSONObject>,
    private val model: InoriModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        UserRow(model, item, remember(model, item) { SelectUserAction(model, item) })
    }
}
