/*
 * Sends one role's new position to the server, then refreshes the model's structure and the roles
 * sheet, and clears the saving flag whether or not this succeeds.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RolesSheetSaveRank(
    private val role: JSONObject,
    private val community: Int,
    private val rank: Int,
    private val model: InoriModel,
    private val rankRole: MutableState<JSONObject?>,
    private val data: MutableState<JSONObject>,
    private val loaded: MutableState<Boolean>,
    private val rankSaving: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // The role is copied through its JSON text, so the added keys never change the object
            // held in the displayed list.
            val payload = JSONObject(role.toString()).put("communityId", community).put("roleId", role.id()).put("position", rank)
            // The steps run in order, so if the mutation or a refresh throws, the later steps are
            // skipped and rankRole stays set.
            model.rpc.mutate("communities.roles.update", payload); model.refreshStructure(); setRolesSheetRankRole(rankRole, null); refreshRolesSheet(model, data, loaded)
        } finally { setRolesSheetRankSaving(rankSaving, false) }
    }
}
