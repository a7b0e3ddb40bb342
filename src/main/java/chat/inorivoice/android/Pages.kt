package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Pages and sheets the shell opens. Most are still their smallest form, a title: the chat, voice,
// notifications, settings and profile work fills them in.

@Composable
private fun PageTitle(text: String) {
    Text(text, Modifier.padding(20.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

/** The friends tab: the direct conversations. */
@Composable
fun Friends(m: InoriModel) {
    LazyColumn(Modifier.fillMaxSize()) {
        items(m.channels.filter { it.optBoolean("isDm") }, key = { it.id() }) { dm ->
            val other = dm.optJSONArray("memberIds")?.let { ids -> (0 until ids.length()).map { ids.optInt(it) } }
                ?.firstOrNull { it != m.ownId } ?: 0
            UserRow(m, m.user(other)) { m.openChannel(dm.id()) }
        }
    }
}

/** A voice channel's row in the channel list; a tap opens the join sheet. */
@Composable
fun VoiceChannel(m: InoriModel, ch: JSONObject) {
    var joining by remember { mutableStateOf(false) }
    val people = m.voiceMap.optJSONObject(ch.id().toString())?.optJSONObject("users")?.length() ?: 0
    Row(
        Modifier.fillMaxWidth().clickable { joining = true }.heightIn(min = 44.dp).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VoiceActivityIcon(people > 0)
        Text(ch.s("name"), Modifier.padding(start = 10.dp).weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        if (people > 0) Text(people.toString(), fontSize = 12.sp)
    }
    if (joining) VoiceJoinSheet(m, ch) { joining = false }
}

@Composable
fun VoicePage(m: InoriModel, fullscreen: Boolean, setExpanded: (Boolean) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        if (!fullscreen) PageTitle(m.channels.firstOrNull { it.id() == m.voiceChannel }?.s("name") ?: m.t("语音", "Voice"))
        Text(m.voiceState, Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun Notifications(m: InoriModel) {
    LazyColumn(Modifier.fillMaxSize()) {
        item { PageTitle(m.t("通知", "Notifications")) }
        items(m.notifications) { n -> Text(n.s("title"), Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
    }
}

@Composable
fun SettingsPage(model: InoriModel, key: String) {
    PageTitle(when (key) {
        "profile" -> model.t("个人资料", "Profile")
        "account" -> model.t("账号与安全", "Account & security")
        "cloud" -> model.t("账号同步与收件箱", "Account sync & inbox")
        "appearance" -> model.t("外观", "Appearance")
        "language" -> model.t("语言", "Language")
        "storage" -> model.t("缓存与连接", "Storage & connection")
        else -> model.t("检查更新", "Updates")
    })
}

@Composable
private fun TitleSheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit = {}) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        PageTitle(title)
        content()
    }
}

@Composable
fun SearchSheet(m: InoriModel, onDismiss: () -> Unit) = TitleSheet(m.t("搜索消息", "Search messages"), onDismiss)

@Composable
fun ActionsSheet(m: InoriModel, pinned: Boolean = false, onDismiss: () -> Unit) =
    TitleSheet(if (pinned) m.t("置顶消息", "Pinned messages") else m.t("服务器", "Server"), onDismiss)

@Composable
fun DirectorySheet(m: InoriModel, onDismiss: () -> Unit) = TitleSheet(m.t("发现服务器", "Discover servers"), onDismiss)

@Composable
fun ProfileSheet(m: InoriModel, user: JSONObject, onDismiss: () -> Unit) = TitleSheet(m.name(user.id()), onDismiss) {
    Avatar(m, user, 72)
}

@Composable
fun ColumnScope.GroupConversationActions(m: InoriModel) {
    Text(m.t("群组", "Group"), Modifier.padding(horizontal = 20.dp), fontWeight = FontWeight.Bold)
}
