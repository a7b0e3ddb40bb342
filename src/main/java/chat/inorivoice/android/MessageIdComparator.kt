/*
 * Sorts with the wrapped comparator first, and compares the results of id only when that
 * comparator returns 0 (a tie).
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class MessageIdComparator(private val first: Comparator<JSONObject>) : Comparator<JSONObject> {
    override fun compare(o1: JSONObject, o2: JSONObject): Int {
        val x: Int = first.compare(o1, o2)
        if (x != 0) return x
        return compareValues(id(o1), id(o2))
    }
}
