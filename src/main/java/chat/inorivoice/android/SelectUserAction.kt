/*
 * A no-argument action that, when invoked, stores its user as the model's selectedUser.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class SelectUserAction(
    private val model: InoriModel,
    private val user: JSONObject,
) : () -> Unit {
    override fun invoke() {
        model.selectedUser = user
    }
}
