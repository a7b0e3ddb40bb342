/*
 * Click handler that selects the server's community and switches to the home tab, with no menu
 * callback.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class ServerRailHomeClick(
    private val model: InoriModel,
    private val server: JSONObject,
) : () -> Unit {
    override fun invoke() {
        model.community = id(server)
        model.tab = "home"
    }
}
