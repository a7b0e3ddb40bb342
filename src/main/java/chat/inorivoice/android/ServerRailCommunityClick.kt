/*
 * Click handler that selects the server's community, switches to the home tab, and only then runs
 * the menu callback.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class ServerRailCommunityClick(
    private val model: InoriModel,
    private val server: JSONObject,
    private val menu: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        model.community = id(server)
        model.tab = "home"
        menu()
    }
}
