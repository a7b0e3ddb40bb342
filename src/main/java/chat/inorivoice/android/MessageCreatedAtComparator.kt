/*
 * Orders JSON messages by createdAt, ascending; a missing createdAt counts as 0, so such messages
 * sort first.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class MessageCreatedAtComparator : Comparator<JSONObject> {
    override fun compare(o1: JSONObject, o2: JSONObject): Int = compareValues(o1.optLong("createdAt"), o2.optLong("createdAt"))
}
