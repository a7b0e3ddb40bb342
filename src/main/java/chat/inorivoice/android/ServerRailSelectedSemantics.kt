/*
 * Semantics block for a server rail entry: it sets the accessibility description from the server's
 * "name" field read through s, and marks the entry selected according to the flag given at
 * construction.
 */
package chat.inorivoice.android

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import org.json.JSONObject

internal class ServerRailSelectedSemantics(
    private val server: JSONObject,
    private val selected: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = s(server, "name")
        semantics.selected = selected
    }
}
