/*
 * Queries others.handshake over the model's RPC and passes the reply through jo.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun handshake(model: InoriModel): JSONObject = jo(model.rpc.query("others.handshake"))
