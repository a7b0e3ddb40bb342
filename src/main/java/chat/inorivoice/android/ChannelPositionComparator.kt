/*
 * Sorts channel JSON objects by their position field, lowest first; a missing position counts as
 * 0.
 */
package chat.inorivoice.android

import org.json.JSONObject

class ChannelPositionComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.optInt("position"), b.optInt("position"))
}
