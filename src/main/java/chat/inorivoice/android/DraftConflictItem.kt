/*
 * Shows one draft conflict: its channel id, a short plain-text preview and two buttons that call
 * model.cloud.resolve with keepLocal true or false. After resolve, and only while alive is still
 * true, entries sharing this item's id are dropped from conflicts. busy both disables the buttons
 * and stops a click from acting.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class DraftConflictItem(
  private val items: List<JSONObject>,
  private val model: InoriModel,
  private val busy: MutableState<Boolean>,
  private val alive: MutableState<Boolean>,
  private val conflicts: MutableState<List<JSONObject>>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
                val item = items[i]
                Column {
                  Text(model.t("草稿冲突 · 频道 ", "Draft conflict · channel ") + item.id("channelId"))
                  // take(160) caps the preview; shorter content is shown whole.
                  Text(item.s("content").plain().take(160))
                  Row {
                    // Each Triple holds the keepLocal flag sent to resolve, then the Chinese and
                    // English labels passed to model.t.
                    listOf(Triple(true, "保留本地", "Keep local"), Triple(false, "使用云端", "Use cloud")).forEach { (keepLocal, zh, en) ->
                      TextButton(onClick = remember(model, item, keepLocal) {
                        {
                          // busy is checked again inside the click, not only through enabled, so a
                          // click while busy does nothing.
                          if (!busy.value) model.run {
                            model.cloud.resolve(item.id("channelId"), item.id("parentMessageId"), keepLocal)
                            if (!alive.value) return@run
                            // Results arriving after alive turns false are ignored; on failure the
                            // conflict stays listed for another try.
                            // Drops every entry whose id string matches this item's.
                            conflicts.value = conflicts.value.filterNot { it.optString("id") == item.optString("id") }
                          }
                        }
                      }, enabled = !busy.value) { Text(model.t(zh, en)) }
                    }
                  }
                }
  }

}
