package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.LaunchedEffect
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

/** The friends tab: inviting a friend, the direct and group conversations, then the friends with their presence. */
@Composable
fun Friends(m: InoriModel) {
    var inviting by remember { mutableStateOf(false) }
    LaunchedEffect(m.sessionGeneration) { m.run { it.loadFriends() } }
    LazyColumn(Modifier.fillMaxSize()) {
        item { ActionRow(InoriIcons.PersonAdd, m.t("邀请好友", "Invite a friend")) { inviting = true } }
        items(m.channels.filter { it.optBoolean("isDm") }, key = { it.id() }) { dm ->
            // A group shows by its name or its members; a 1:1 as the other member.
            if (m.groupConversation(dm.id()) != null) ActionRow(InoriIcons.group, m.conversationTitle(dm.id())) { m.openChannel(dm.id()) }
            else UserRow(m, m.conversationMembers(dm.id()).firstOrNull { it.id() != m.ownId } ?: m.user(0)) { m.openChannel(dm.id()) }
        }
        item { Text(m.t("好友", "Friends"), Modifier.padding(horizontal = 20.dp, vertical = 12.dp), fontWeight = FontWeight.Bold) }
        val friends = m.friends.map(m::user)
        items(friends.size, key = { "friend-" + friends[it].id() }) { i -> UserListItem(friends, m)(this, i) }
    }
    if (inviting) FriendInviteDialog(m) { inviting = false }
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

/** A user's profile: the profile colour as its cover, avatar with presence, name, bio, and a message action. */
@Composable
fun ProfileSheet(m: InoriModel, user: JSONObject, onDismiss: () -> Unit) = ModalBottomSheet(onDismissRequest = onDismiss) {
    val shown = m.user(user.id())
    Box(Modifier.fillMaxWidth().height(72.dp).background(profileAccent(shown.s("profileColor"), MaterialTheme.colorScheme.primaryContainer)))
    Column(Modifier.padding(20.dp)) {
        Avatar(m, shown, 72)
        Text(m.name(shown.id()), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("@" + shown.s("username") + " · " + statusLabel(m, shown.s("status")), color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (shown.s("bio").isNotBlank()) Text(shown.s("bio"), Modifier.padding(top = 12.dp))
    }
    m.directConversation(shown.id())?.let { dm ->
        ActionRow(InoriIcons.chatBubbleOutline, m.t("发消息", "Message")) { onDismiss(); m.setTab("friends"); m.openChannel(dm) }
    }
    Spacer(Modifier.height(24.dp))
}

/** The details sheet's actions in a group conversation. */
@Composable
fun ColumnScope.GroupConversationActions(m: InoriModel) {
    ActionRow(InoriIcons.Logout, m.t("退出群组", "Leave group")) { m.leaveGroup() }
}
