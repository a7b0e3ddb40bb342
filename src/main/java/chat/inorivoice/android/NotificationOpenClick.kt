package chat.inorivoice.android

import org.json.JSONArray
import org.json.JSONObject

internal class NotificationOpenClick(private val m: InoriModel, private val notification: JSONObject) {
    // Marks the notification as read, then jumps to the message it points at
    operator fun invoke() { m.run {
        // A single id is still wrapped in a JSONArray, since "ids" takes a list.
        m.rpc.mutate("notifications.read", obj("ids" to JSONArray(listOf(id(notification)))))
        m.loadUnreadNotifications()
        // optInt yields 0 when parentMessageId is absent.
        m.openSearchResult(obj("id" to id(notification,"messageId"),"channelId" to id(notification,"channelId"),"parentMessageId" to notification.optInt("parentMessageId")))
    } }
}
