/*
 * Renders the cloud settings screen as one lazy list: an account header, theme sync controls,
 * notification preferences, theme conflict cards and a paged notification inbox. The composable
 * holds five remembered states: conflicts, inbox, cursor, busy and alive. It passes the state
 * holders themselves, along with the older flag, to a separate multi-argument load, then reads
 * them back on recomposition. The busy flag serializes work: load and preference both refuse to
 * start while it is set, and the inbox rows and load-more button respond to it too. The alive flag
 * is cleared on disposal and stops the preference callback from writing busy after the screen is
 * gone.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/** Настройки облака - выводим синхронизацию тем, переопределения и inbox уведомлений. */

@Composable
internal fun CloudSettings(m: InoriModel) {
    // The state the inbox's pager (the top-level load) shares with the rows below.
    val conflictsState = remember { mutableStateOf(emptyList<JSONObject>()) }
    var conflicts by conflictsState
    val inboxState = remember { mutableStateOf(emptyList<JSONObject>()) }
    val inbox by inboxState
    // A cursor of 0 hides the load-more button at the end of the list; any positive value shows
    // it.
    val cursorState = remember { mutableIntStateOf(0) }
    val cursor by cursorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val aliveState = remember { mutableStateOf(true) }
    var alive by aliveState
    // Cleared when the composable leaves composition, so work that finishes afterwards can check
    // it before touching state.
    DisposableEffect(Unit) { onDispose { alive = false } }
    // The inner call resolves to the multi-argument load, not this one, because it passes the
    // model and state holders. The busy check drops a second request made during a load rather
    // than queueing it.
    fun load(older: Boolean = false) {
        // Only a full reload refreshes the cloud, before the conflicts are read; paging older items skips it.
        if (!busy) m.run { if (!older) m.refreshCloud(); load(m, busyState, cursorState, aliveState, conflictsState, inboxState, older) }
    }
    // Sets busy before saving so concurrent toggles are ignored. The finally block releases busy
    // even if the save throws, but only while the screen is still alive.
    fun preference(key: String, value: Any) {
        if (busy) return
        busy = true
        m.run { try { m.saveAccountPreference(key, value) } finally { if (alive) busy = false } }
    }
    // Runs once per entry into composition with older false, so the first load refreshes the
    // cloud.
    LaunchedEffect(Unit) { load() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { SettingsSection(m.t.settingsCloud, m.t.settingsCloudSubtitle) }
        item { SyncNoticeText(m).run { Content() } }
        item {
            SettingsGroup {
                // Shows the own user's name, the username or n/a when it is blank, and Online only
                // when the RPC token is non-blank.
                ListItem(
                    headlineContent = { Text(m.name(m.ownId)) },
                    supportingContent = { Text("@${m.user(m.ownId).s("username").takeIf { it.isNotBlank() } ?: "n/a"}") },
                    leadingContent = { Icon(InoriIcons.settings, contentDescription = null) },
                    trailingContent = { StatusPill(if (m.rpc.token.isNotBlank()) "Online" else "Local") },
                )
            }
        }
        item {
            SettingsGroup { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Changing the theme triggers a full reload, which refreshes the cloud and
                // re-reads the conflicts.
                ThemeSelector(m.theme) { m.setTheme(it); load() }
                Text(m.t.settingsCloudThemesBody, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Keyed on Unit inside a lazy item, so it runs again whenever this item re-enters
                // composition, for example after scrolling back to it.
                LaunchedEffect(Unit) { m.refreshThemeCloud() }
            } }
        }
        item {
            SettingsGroup { Column {
                // Both switches read their state through accountBool with true as the fallback, so
                // a missing preference shows as on.
                SettingsSwitchRow(
                    m.t.notifyPacks,
                    checked = accountBool(m, "dm", true),
                    label = m.t.notifyPacks,
                    onCheckedChange = { preference("dm", it) },
                    description = m.t.notifyPacksHint,
                    icon = InoriIcons.Bell,
                )
                SettingsSwitchRow(
                    m.t.notifyUpdates,
                    checked = accountBool(m, "updates", true),
                    label = m.t.notifyUpdates,
                    onCheckedChange = { preference("updates", it) },
                    icon = InoriIcons.settings,
                )
                // A blank notification mode displays as direct. The chosen key is saved under mode
                // through the same busy-guarded preference path.
                SettingsDropdown(m.t.notifyMode, m.notificationMode.ifBlank { "direct" }, listOf("direct" to m.t.notifyModeDirect, "window" to m.t.notifyModeWindow), { preference("mode", it) }, allowCustom = false, lead = InoriIcons.Bell)
            } }
        }
        // Keys join the channel and parent message ids, so channel 5 and parent 9 give 5:9; each
        // pair must be unique within the list.
        items(conflicts, key = { "${id(it, "channelId")}:${id(it, "parentMessageId")}" }) { item ->
            SettingsGroup { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(txt(item, "title").ifBlank { "Theme conflict" }, color = accentColor(m.accent), style = MaterialTheme.typography.labelLarge)
                Text(txt(item, "body"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The third resolve argument is true here and false in the other button. After
                    // either call, the conflict list is re-read from m.cloud.conflicts() rather
                    // than having the row removed locally.
                    SettingsDangerButton(m.t.settingsCloudKeepLocal, onClick = { m.run { m.cloud.resolve(id(item, "channelId"), id(item, "parentMessageId"), true); conflicts = m.cloud.conflicts() } }, modifier = Modifier.weight(1f))
                    SettingsActionButton(m.t.settingsCloudApplyCloud, onClick = { m.run { m.cloud.resolve(id(item, "channelId"), id(item, "parentMessageId"), false); conflicts = m.cloud.conflicts() } }, modifier = Modifier.weight(1f))
                }
            } }
        }
        item { SettingsSeparator(m.t.settingsCloudInbox) }
        // The placeholder is hidden while busy, so an empty list during loading is not shown as
        // having no items.
        if (inbox.isEmpty() && !busy) {
            item {
                SettingsGroup { Column(Modifier.padding(16.dp)) {
                    Text(m.t.settingsEmpty, style = MaterialTheme.typography.titleMedium)
                    Text(m.t.settingsCloudNoItems, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } }
            }
        }
        items(inbox, key = { id(it) }) { item ->
            val unread = !bool(item, "read") && item.isNull("readAt")
            SettingsGroup {
                // Tapping an unread row while idle sends notifications.read with a one-element ids
                // array and then reloads the unread notifications. The inbox list itself is not
                // reloaded here.
                ListItem(
                    modifier = if (unread && !busy) Modifier.clickable { m.run { m.rpc.mutate("notifications.read", obj("ids" to JSONArray().put(id(item)))); m.loadUnreadNotifications() } } else Modifier,
                    headlineContent = { Text(txt(item, "title").ifBlank { m.t.chatMetaNotice }) },
                    supportingContent = { Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { if (txt(item, "body").isNotBlank()) Text(txt(item, "body"), style = MaterialTheme.typography.bodySmall); Text(txt(item, "createdAt"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) } },
                    leadingContent = { Icon(InoriIcons.Bell, contentDescription = null) },
                    trailingContent = { if (unread) BadgeChip(1) else StatusPill(m.t.accountActive) },
                )
            }
        }
        // Pages with older true, which skips the cloud refresh; the label and enabled state follow
        // busy.
        if (cursor > 0) item { SettingsFullButton(if (busy) m.t.accountLoading else m.t.accountLoadMore, enabled = !busy, onClick = { load(true) }) }
    }
}
