/*
 * Decides whether a message can share a visual group with the message before it.
 */
package chat.inorivoice.android

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

fun canGroupMessages(previous: JSONObject?, current: JSONObject, zone: ZoneId = ZoneId.systemDefault()): Boolean {
    if (previous == null || current.id("userId") <= 0) return false
    if (previous.id("userId") != current.id("userId")) return false
    if (previous.id("channelId") != current.id("channelId")) return false
    if (previous.id("parentMessageId") != current.id("parentMessageId")) return false
    // Replies and forum posts always start a new group.
    if (current.optJSONObject("replyTo") != null || current.optInt("replyToId") > 0) return false
    if (current.s("forumTitle").isNotBlank()) return false
    val previousTime = previous.optLong("createdAt")
    val currentTime = current.optLong("createdAt")
    // The gap must be under five minutes, so 299,999 ms groups but 300,000 does not; missing or
    // out-of-order times never group.
    if (previousTime <= 0L || currentTime <= 0L || currentTime < previousTime || currentTime - previousTime >= 5 * 60_000L) return false
    // Even within five minutes, crossing midnight in the given zone splits the group, as with
    // 23:58 and 00:01.
    val previousDay = Instant.ofEpochMilli(previousTime).atZone(zone).toLocalDate()
    return previousDay == Instant.ofEpochMilli(currentTime).atZone(zone).toLocalDate()
}
