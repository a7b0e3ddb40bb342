/*
 * Shows an emoji picker in a modal bottom sheet and reports the tapped glyph through choose. The
 * catalog is loaded once into local state, the group chips are derived from the groups present in
 * it, and the grid shows entries filtered either by the search text or by the selected group.
 * Dismissing the sheet calls close.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmojiSheet(m: InoriModel, close: () -> Unit, choose: (String) -> Unit) {
  val context = LocalContext.current
  // Held with plain remember, so it is not saved with the query and group and starts empty again
  // when the state is recreated.
  var emojis by remember { mutableStateOf(emptyList<MobileEmoji>()) }
  var query by rememberSaveable { mutableStateOf("") }
  // An empty string means that no group is selected, so every group is shown.
  var group by rememberSaveable { mutableStateOf("") }
  // Keyed on Unit, so the load runs once each time the sheet enters composition.
  LaunchedEffect(Unit) { emojis = EmojiCatalog.load(context) }
  // Chips follow the catalog's first-seen order: groups A, B, A give the chips A and B.
  val groups = emojis.map(MobileEmoji::group).distinct()
  // A non-blank query searches all groups; otherwise the selected group (if any) filters.
  val filtered = remember(emojis, query, group) { emojis.filter {
    (query.isBlank() && (group.isEmpty() || it.group == group)) ||
      (query.isNotBlank() && "${it.glyph} ${it.name} ${it.keywords}".contains(query.trim(), true))
  } }
  ModalBottomSheet(onDismissRequest = close) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
      Text(m.t("表情", "Emoji"), style = MaterialTheme.typography.titleLarge)
      OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(vertical = 12.dp),
        placeholder = { Text(m.t("搜索表情", "Search emoji")) }, singleLine = true)
      LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping the selected chip clears the selection, and tapping another chip switches to it.
        items(groups) { item ->
          FilterChip(group == item, { group = if (group == item) "" else item }, { Text(emojiGroup(m, item)) })
        }
      }
      // An empty catalog is read as still loading. The grid below is composed in every case and is
      // simply empty here.
      if (emojis.isEmpty()) CircularProgressIndicator(Modifier.padding(24.dp))
      else if (filtered.isEmpty()) Text(m.t("没有匹配的表情", "No matching emoji"), Modifier.padding(24.dp))
      LazyVerticalGrid(GridCells.Adaptive(48.dp), Modifier.fillMaxWidth().heightIn(max = 360.dp),
        contentPadding = PaddingValues(vertical = 12.dp)) {
        // Glyphs act as lazy-grid keys, so they must be unique within the filtered list.
        items(filtered, key = { it.glyph }) { item ->
          Surface(onClick = { choose(item.glyph) }, shape = MaterialTheme.shapes.medium,
            tonalElevation = 1.dp, modifier = Modifier.semantics {
              // The trim drops the trailing space when the name is empty, so the description is
              // just the glyph.
              contentDescription = "${item.glyph} ${item.name}".trim()
            }) {
            Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
              Text(item.glyph, fontSize = 24.sp)
            }
          }
        }
      }
    }
  }
}

/**
 * Known group names are paired with fixed English labels and unknown ones with themselves. For
 * example, "旗帜" passes "旗帜" and "Flags" to model.t.
 */
private fun emojiGroup(model: InoriModel, group: String): String {
  return model.t(group, when (group) {
    "笑脸与情感" -> "Smileys"
    "人物与手势" -> "People"
    "动物与自然" -> "Nature"
    "食物与饮料" -> "Food"
    "活动" -> "Activities"
    "旅行与地点" -> "Travel"
    "物品" -> "Objects"
    "符号" -> "Symbols"
    "旗帜" -> "Flags"
    else -> group
  })
}
