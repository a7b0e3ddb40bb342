/*
 * Renders a channel search control that switches between a collapsed full-width button showing the
 * current query and an expanded single-line text field. The caller owns the query: edits arrive
 * through change, and the clear button sends an empty string. The expanded flag is saved per
 * m.community, so a different community starts collapsed. The back key, the IME search action and
 * the close button all collapse through closeSearch, and losing focus collapses it too.
 */
package chat.inorivoice.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun ChannelSearch(m: InoriModel, query: String, change: (String) -> Unit) {
  // Keyed by m.community, so the flag survives configuration changes but resets to false whenever
  // the community changes.
  val expanded = rememberSaveable(m.community) { mutableStateOf(false) }
  // Starts false so the field's first unfocused report, before focus is requested, does not
  // collapse the search straight away.
  val focused = remember { mutableStateOf(false) }
  val keyboardController = LocalSoftwareKeyboardController.current
  val focusManager = LocalFocusManager.current
  val focusRequester = remember { FocusRequester() }
  // Enabled only while expanded; when collapsed, back presses pass through to the normal
  // navigation.
  BackHandler(expanded.value) { closeSearch(keyboardController, focusManager, expanded) }
  // Runs after the expanded Row has been composed, so the focusRequester is already attached to
  // the text field when focus is requested.
  LaunchedEffect(expanded.value) { if (expanded.value) focusRequester.requestFocus() }
  if (!expanded.value) {
    TextButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth().height(40.dp).testTag("channel-search-collapsed"), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
      Icon(InoriIcons.search, null, Modifier.size(18.dp))
      // Shows the query when it is non-blank, otherwise the localized placeholder, cut to one
      // ellipsized line.
      Text(query.ifBlank { m.t("查找频道", "Find channels") }, Modifier.weight(1f).padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
      // Appears only for a non-blank query; it clears the query and also hides the keyboard and
      // drops focus.
      if (query.isNotBlank()) IconButton(onClick = { change(""); closeSearch(keyboardController, focusManager, expanded) }, Modifier.size(36.dp)) { Icon(InoriIcons.close, m.t("清除搜索", "Clear search"), Modifier.size(18.dp)) }
    }
  } else Row(Modifier.fillMaxWidth().heightIn(min = 44.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)).padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(InoriIcons.search, null, Modifier.size(18.dp))
    // Collapse the search once the field loses focus it previously had.
    BasicTextField(query, change, Modifier.weight(1f).padding(horizontal = 8.dp).focusRequester(focusRequester).onFocusChanged { if (focused.value && !it.isFocused) { keyboardController?.hide(); expanded.value = false }; focused.value = it.isFocused }.testTag("channel-search-input"), textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface), singleLine = true, cursorBrush = SolidColor(MaterialTheme.colorScheme.primary), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { closeSearch(keyboardController, focusManager, expanded) })) { inner ->
      Box { if (query.isEmpty()) Text(m.t("查找频道", "Find channels"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium); inner() }
    }
    // Collapses without touching the query, unlike the clear button on the collapsed row.
    IconButton(onClick = { closeSearch(keyboardController, focusManager, expanded) }, Modifier.size(44.dp)) { Icon(InoriIcons.close, m.t("收起搜索", "Close search"), Modifier.size(18.dp)) }
  }
}
/**
 * Clearing focus can itself collapse the search through the field's focus listener, but expanded
 * is still set here because clearFocus triggers no callback if the field was never focused.
 */
private fun closeSearch(keyboard: SoftwareKeyboardController?, focus: FocusManager, expanded: MutableState<Boolean>) {
  keyboard?.hide(); focus.clearFocus(); expanded.value = false
}
