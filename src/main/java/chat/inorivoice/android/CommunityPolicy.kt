/*
 * Shows a bottom sheet where a member reads the current community's rules and accepts their latest
 * revision, and sees effective permissions per channel. With MANAGE_SETTINGS they can edit the
 * rules, and with MANAGE_USERS they can time out another member. The policy comes from the
 * "communities.policy" query into local state keyed on the community. Every mutation goes through
 * change, which then reloads the policy and refreshes the model's structure. An alive flag,
 * cleared on dispose, stops state writes after the sheet leaves composition.
 */
package chat.inorivoice.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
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
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date

@Composable fun CommunityPolicy(m: InoriModel, close: () -> Unit) {
    val community = m.community
    // Policy and rules are keyed on community, so they reset when it changes; busy and the timeout
    // choices are not keyed and carry over.
    var policy by remember(community) { mutableStateOf<JSONObject?>(null) }
    var rules by remember(community) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val alive = remember { mutableStateOf(true) }
    var timeoutUser by remember { mutableIntStateOf(0) }; var timeoutMinutes by remember { mutableIntStateOf(10) }
    DisposableEffect(Unit) { onDispose { alive.value = false } }
    // Each reload overwrites the rules field with the server text, replacing any unsaved edits.
    suspend fun loadPolicy() { val next = jo(m.rpc.query("communities.policy", obj("communityId" to community))); if (alive.value) { policy = next; rules = next.s("rules") } }
    // A tap while busy is ignored. If action throws, the reload and refresh are skipped, but
    // finally still clears busy while the sheet is alive.
    fun change(action: suspend () -> Unit) { if (busy) return; busy = true; m.run { try { action(); loadPolicy(); m.refreshStructure() } finally { if (alive.value) busy = false } } }
    LaunchedEffect(community) { m.run { loadPolicy() } }
    ModalBottomSheet(onDismissRequest = close) { Column(Modifier.heightIn(max = 650.dp).verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(m.t("服务器规则与权限", "Server rules & permissions"), style = MaterialTheme.typography.titleLarge)
        Text(m.t("接受最新规则后才能发送消息和加入语音。", "Accept the latest rules before sending messages or joining voice."))
        // An edit that would exceed 4000 characters is dropped whole, so an oversized paste leaves
        // the previous text unchanged.
        OutlinedTextField(rules, { if (it.length <= 4000) rules = it }, label = { Text(m.t("社群规则", "Community rules")) }, readOnly = !m.can("MANAGE_SETTINGS"), modifier = Modifier.fillMaxWidth())
        // The button stays disabled until the policy has loaded, so the empty initial text cannot
        // be saved.
        if (m.can("MANAGE_SETTINGS")) Button({ change { m.rpc.mutate("communities.rules.update", obj("communityId" to community, "rules" to rules.trim())) } }, enabled = !busy && policy != null) { Text(m.t("保存规则", "Save rules")) }
        policy?.let { current ->
            val needs = current.s("rules").isNotBlank() && current.optInt("acceptedRulesRevision") < current.optInt("rulesRevision")
            if (needs) Button({ change { m.rpc.mutate("communities.rules.accept", obj("communityId" to community, "revision" to current.optInt("rulesRevision"))) } }, enabled = !busy) { Text(m.t("接受最新规则", "Accept latest rules")) }
            // timeoutUntil is compared as epoch milliseconds; an absent value reads as 0 and shows
            // nothing.
            val until = current.optLong("timeoutUntil"); if (until > System.currentTimeMillis()) Text(m.t("发言限制结束：", "Timeout ends: ") + DateFormat.getDateTimeInstance().format(Date(until)))
            Text(m.t("有效权限", "Effective permissions"), style = MaterialTheme.typography.titleMedium)
            val effective = current.optJSONObject("permissions") ?: JSONObject(); effective.keys().asSequence().forEach { channelId ->
                val name = m.channels.firstOrNull { it.id() == channelId.toIntOrNull() }?.s("name") ?: channelId
                Text(name)
                val flags = effective.optJSONObject(channelId)?.optJSONObject("permissions") ?: JSONObject()
                // Only flags whose value is true are listed, joined with " · ".
                Text(flags.keys().asSequence().filter { flags.optBoolean(it) }.joinToString(" · ") { permissionLabel(m, it) })
            }
        }
        // The caller's own account is left out of the list; timeoutUser 0 means nobody is picked
        // and keeps Apply disabled.
        if (m.can("MANAGE_USERS")) { Text(m.t("成员发言限制", "Member timeout")); Row(Modifier.horizontalScroll(rememberScrollState())) { m.members().filter { it.id() != m.ownId }.forEach { FilterChip(selected = timeoutUser == it.id(), onClick = { timeoutUser = it.id() }, label = { Text(it.optString("name")) }) } }
            // Choice 0 is offered under the Remove label; the other values are minutes (1440 is
            // one day).
            Row { listOf(0 to m.t("解除","Remove"), 10 to m.t("10分钟","10 min"), 60 to m.t("1小时","1 hour"), 1440 to m.t("1天","1 day")).forEach { (minutes, label) -> FilterChip(selected = timeoutMinutes == minutes, onClick = { timeoutMinutes = minutes }, label = { Text(label) }) } }
            // The selected user and minutes stay selected after applying.
            Button({ change { m.rpc.mutate("communities.timeouts.set", obj("communityId" to community,"userId" to timeoutUser,"minutes" to timeoutMinutes)) } }, enabled = !busy && timeoutUser != 0) { Text(m.t("应用限制", "Apply timeout")) } }
    } }
}
