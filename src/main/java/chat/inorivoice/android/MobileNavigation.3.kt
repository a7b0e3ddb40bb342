package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun ServerRail(model: InoriModel, onAdd: () -> Unit, onSettings: () -> Unit) {
  LazyColumn(
    modifier = Modifier.width(72.dp).fillMaxHeight(),
    contentPadding = PaddingValues(vertical = 12.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    item { BackHomeServerButton(model, active = model.screen == AppScreen.Home) { model.openHome() } }
    item { HorizontalDivider(Modifier.width(32.dp)) }
    // Communities without an "isMember" flag are shown.
    items(model.communities.filter { it.optBoolean("isMember", true) }, key = { it.id() }) { server ->
      BackServerButton(model, server, active = model.screen == AppScreen.Channels && model.community == server.id(), click = { model.openServer(server.id()) }, long = onAdd)
    }
    item { BackAddServerButton(onClick = onAdd, model = model) }
    item { BackSettingsButton(model = model, onClick = onSettings) }
  }
}

@Composable
fun ChannelList(m: InoriModel) {
  // Keyed on the community, so switching server starts with every group expanded.
  val collapsed = remember(m.community) { mutableStateMapOf<Int, Boolean>() }
  // Also keyed on the community, so the query clears on switching server but survives recreation.
  val search = rememberSaveable(m.community) { mutableStateOf("") }
  LazyColumn(
    Modifier.fillMaxSize().then(dismissKeyboardOnMessageScroll()),
    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
  ) {
    item { ChannelSearchBar(m, search) }
    val categories = m.categories.filter { it.id("communityId") == m.community }.sortedBy { it.optInt("position") }
    // Without categories, channels are split by type into two synthetic groups; otherwise group 0
    // collects channels with no listed category.
    val groups = if (categories.isEmpty()) {
      listOf(obj("id" to -1, "name" to m.t("文字频道", "TEXT CHANNELS")), obj("id" to -2, "name" to m.t("语音频道", "VOICE CHANNELS")))
    } else {
      listOf(obj("id" to 0, "name" to m.t("频道", "CHANNELS"))) + categories
    }
    groups.forEach { group ->
      val rows = m.channels
        .filter { !it.optBoolean("isDm") }
        .filter { it.s("name").contains(search.value, ignoreCase = true) }
        .filter { it.id("communityId") == m.community }
        .filter { channel ->
          when (group.id()) {
            -1 -> channel.s("type") != "VOICE"
            -2 -> channel.s("type") == "VOICE"
            // Uncategorized channels and those whose category is not listed go here
            0 -> channel.id("categoryId") == 0 || categories.none { it.id() == channel.id("categoryId") }
            else -> channel.id("categoryId") == group.id()
          }
        }
        .sortedBy { it.optInt("position") }
      // Groups with no matching channels get no header either, so a search hides empty groups
      // entirely.
      if (rows.isEmpty()) return@forEach
      // The "group-" prefix keeps header keys apart from channel row keys, which use raw ids; lazy
      // list keys must be unique.
      item(key = "group-${group.id()}") {
        ChannelGroupHeader(collapsed, group)
      }
      // A search overrides collapsing, so matches inside a collapsed group stay visible while the
      // query is not blank.
      if (collapsed[group.id()] == true && search.value.isBlank()) return@forEach
      items(rows, key = { it.id() }) { channel -> ChannelRow(channel, m) }
    }
  }
}
