/*
 * Shows the JSON entry at index as a filter chip labelled with its name; clicking stores id(item)
 * in target, and that same value decides the highlight.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import org.json.JSONObject

@Composable
internal fun ChannelPermissionItem(scope: LazyItemScope, index: Int, items: List<JSONObject>, target: MutableIntState) {
  // index must lie within the bounds of items, or this lookup throws.
  val item = items[index]
  val selected = target.intValue == id(item)
  FilterChip(
    selected = selected,
    onClick = { target.intValue = id(item) },
    label = { Text(item.optString("name")) },
  )
}
