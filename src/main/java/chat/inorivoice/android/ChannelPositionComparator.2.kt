package chat.inorivoice.android

import kotlin.comparisons.compareValues
import org.json.JSONObject

private class ChannelPositionComparator : Comparator<JSONObject> {
    /**
     * Sorts ascending by "position". `optInt` gives 0 when the field is missing, so those channels
     * sort as position 0.
     */
    override fun compare(a: JSONObject, b: JSONObject) = compareValues(a.optInt("position"), b.optInt("position"))
}
