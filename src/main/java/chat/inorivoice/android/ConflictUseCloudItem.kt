/*
 * Draws, for the conflict entry at index i, a button that settles it in favour of the cloud copy
 * by calling model.cloud.resolve with the entry's channelId and parentMessageId and keepLocal
 * false; the button is disabled while busy is true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class ConflictUseCloudItem(
  private val items: List<JSONObject>,
  private val model: InoriModel,
  private val busy: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
                val item = items[i]
                // Keyed on model and item, so recomposition reuses the same click lambda until
                // either changes.
                TextButton(onClick = remember(model, item) {
                  {
                    model.run { model.cloud.resolve(item.id("channelId"), item.id("parentMessageId"), false) }
                  }
                }, enabled = !busy.value) { Text(model.t("使用云端 ", "Use cloud ") + item.optString("name")) }
  }

}
