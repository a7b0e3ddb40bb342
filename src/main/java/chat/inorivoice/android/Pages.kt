/*
 * Draws the shell's pages and sheets from the shared InoriModel: the friends tab, voice channel
 * rows and the joined room, and the notifications inbox with its pager. It also draws the settings
 * hub pages and the search, pinned, community, directory and profile sheets. Short-lived UI
 * choices such as inviting, joining, editing or the open action live in remember state and decide
 * which dialog or sheet draws after the main content. Data loads run in LaunchedEffect blocks
 * keyed on the model value they depend on, so a new session, a channel switch, a change in unread
 * notifications or a new query restarts them.
 */
package chat.inorivoice.android

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Pages and sheets the shell opens.

@Composable
private fun PageTitle(text: String) {
    Text(text, Modifier.padding(20.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

/** The friends tab: inviting a friend, the direct and group conversations, then the friends with their presence. */
@Composable
fun Friends(m: InoriModel) {
    // While this is true, the invite dialog draws after the list, above it.
    var inviting by remember { mutableStateOf(false) }
    // Keyed on sessionGeneration so friends reload when the session changes.
    LaunchedEffect(m.sessionGeneration) { m.run { it.loadFriends() } }
    LazyColumn(Modifier.fillMaxSize()) {
        item { ActionRow(InoriIcons.PersonAdd, m.t("邀请好友", "Invite a friend")) { inviting = true } }
        // A 1:1 with no other member found falls back to m.user(0); rows are keyed by channel id.
        items(m.channels.filter { it.optBoolean("isDm") }, key = { it.id() }) { dm ->
            // A group shows by its name or its members; a 1:1 as the other member.
            if (m.groupConversation(dm.id()) != null) ActionRow(InoriIcons.group, m.conversationTitle(dm.id())) { m.openChannel(dm.id()) }
            else UserRow(m, m.conversationMembers(dm.id()).firstOrNull { it.id() != m.ownId } ?: m.user(0)) { m.openChannel(dm.id()) }
        }
        item { Text(m.t("好友", "Friends"), Modifier.padding(horizontal = 20.dp, vertical = 12.dp), fontWeight = FontWeight.Bold) }
        // m.friends holds ids; each is turned into its user object here.
        val friends = m.friends.map(m::user)
        // String keys with the "friend-" prefix stay distinct from the integer channel ids keying
        // the conversation rows above; UserListItem returns the item's content, which is called
        // with this item scope and the index.
        items(friends.size, key = { "friend-" + friends[it].id() }) { i -> UserListItem(friends, m)(this, i) }
    }
    if (inviting) FriendInviteDialog(m) { inviting = false }
}

/** A voice channel's row in the channel list, with who is in it; a tap opens the join sheet. */
@Composable
fun VoiceChannel(m: InoriModel, ch: JSONObject) {
    var joining by remember { mutableStateOf(false) }
    // voiceMap is keyed by channel id as a string; the count of keys under "users" is the
    // headcount, and it is 0 when the channel has no entry.
    val people = m.voiceMap.optJSONObject(ch.id().toString())?.optJSONObject("users")?.length() ?: 0
    Column {
        Row(
            Modifier.fillMaxWidth().clickable { joining = true }.heightIn(min = 44.dp).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon shows activity only while someone is in the channel, and the count appears
            // only then.
            VoiceActivityIcon(people > 0)
            Text(ch.s("name"), Modifier.padding(start = 10.dp).weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            if (people > 0) Text(people.toString(), fontSize = 12.sp)
        }
        // Members are listed under the row in the order roomMembers returns, each with a 20 dp
        // avatar and no presence dot.
        for (uid in roomMembers(m, ch.id())) {
            Row(Modifier.padding(start = 39.dp, end = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(m, m.user(uid), 20, presence = false)
                Text(m.name(uid), Modifier.padding(start = 8.dp).weight(1f), memberNameColor(m, uid, MaterialTheme.colorScheme.surface), fontSize = 13.sp)
                Text(memberActivity(m, uid), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
        }
    }
    // The join sheet closes by clearing joining.
    if (joining) VoiceJoinSheet(m, ch) { joining = false }
}

/**
 * roomUsers is keyed by user id strings; keys that are not numbers are dropped, and the order is
 * the object's key order.
 */
private fun roomMembers(m: InoriModel, channelId: Int): List<Int> = m.roomUsers(channelId).keys().asSequence().mapNotNull { it.toIntOrNull() }.toList()

/** The joined room: its members, the camera preview and the controls, or the watched screen share. */
@Composable
fun VoicePage(m: InoriModel, fullscreen: Boolean, setExpanded: (Boolean) -> Unit) {
    // Copied to a local so the null check below holds inside the video lambda.
    val shared = m.voice.video
    // The screen share layout is used only while watching someone whose video is present; the
    // return ends this page there.
    if (m.screenOwner != 0 && shared != null) {
        val owner = m.name(m.screenOwner)
        return ScreenWatchLayout(Modifier.fillMaxSize(), fullscreen, setExpanded, m.t("${owner}的屏幕", "$owner's screen"),
            m.t("全屏", "Full screen"), m.t("退出全屏", "Exit full screen"), m.t("显示或隐藏控制", "Show or hide controls"),
            video = { VideoSurface(m, shared, Modifier.fillMaxSize()) }, members = { VoiceMembers(m) }, controls = { VoiceControls(m) })
    }
    Column(Modifier.fillMaxSize()) {
        // The title is hidden in full screen and falls back to "Voice" when the joined channel is
        // not in the list.
        if (!fullscreen) PageTitle(m.channels.firstOrNull { it.id() == m.voiceChannel }?.s("name") ?: m.t("语音", "Voice"))
        Text(m.voiceState, Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The local camera preview shows only while camera video exists, mirrored as
        // cameraMirrored says.
        m.voice.localCameraVideo?.let { VideoSurface(m, it, Modifier.fillMaxWidth().height(180.dp).padding(top = 12.dp), m.voice.cameraMirrored) }
        // weight(1f) gives the member list the height left between the header and the controls.
        Box(Modifier.weight(1f)) { VoiceMembers(m) }
        VoiceControls(m)
    }
}

@Composable
private fun VoiceMembers(m: InoriModel) {
    // The raw user entries are kept to read each member's sharingScreen flag.
    val users = m.roomUsers(m.voiceChannel)
    LazyColumn(Modifier.fillMaxSize()) {
        // The watchers line shows only while viewersAvailable is true.
        if (m.voice.viewersAvailable) item {
            Text(m.t("观看者：", "Watching: ") + m.voice.screenViewers.joinToString { m.name(it) }, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), fontSize = 12.sp)
        }
        items(roomMembers(m, m.voiceChannel), key = { it }) { uid ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(m, m.user(uid), 36)
                Text(m.name(uid), Modifier.padding(start = 12.dp).weight(1f), memberNameColor(m, uid, MaterialTheme.colorScheme.surface))
                if (uid in m.voice.speakingUsers) Icon(InoriIcons.graphicEq, m.t("正在说话", "Speaking"), tint = Color(0xFF3BAA72))
                // A watch button appears for other members who are sharing their screen. Pressing
                // it on the one being watched passes 0, the same value that marks no screenOwner
                // above. It is disabled while watchLoading is true.
                if (uid != m.ownId && users.optJSONObject(uid.toString())?.optBoolean("sharingScreen") == true) {
                    TextButton({ m.watchScreen(if (m.screenOwner == uid) 0 else uid) }, enabled = !m.voice.watchLoading) {
                        Text(if (m.screenOwner == uid) m.t("停止观看", "Stop watching") else m.t("观看屏幕", "Watch screen"))
                    }
                }
            }
        }
    }
}

@Composable
private fun VoiceControls(m: InoriModel) {
    val context = LocalContext.current
    var blocked by remember { mutableStateOf(false) }
    // A refused camera permission sets blocked, which draws CameraPermissionDialog until it is
    // dismissed.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) m.toggleCamera() else blocked = true
    }
    // Deafening also shows the mic as silent, so the mic button offers Unmute while deafened.
    val silent = m.muted || m.deafened
    Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
        VoiceControl(if (silent) InoriIcons.micOff else InoriIcons.mic, if (silent) m.t("取消静音", "Unmute") else m.t("静音", "Mute"), silent) { m.toggleMute() }
        VoiceControl(if (m.deafened) InoriIcons.volumeOff else InoriIcons.headphones, if (m.deafened) m.t("取消拒听", "Undeafen") else m.t("拒听", "Deafen"), m.deafened) { m.toggleDeafen() }
        // The camera button is disabled while cameraBusy; the permission is requested only when
        // not already granted, and the result callback above then toggles the camera.
        VoiceControl(if (m.voice.cameraOn) InoriIcons.Videocam else InoriIcons.VideocamOff, if (m.voice.cameraOn) m.t("关闭摄像头", "Camera off") else m.t("开启摄像头", "Camera on"), m.voice.cameraOn, !m.voice.cameraBusy) {
            if (cameraPermissionAllowed(context)) m.toggleCamera() else camera.launch(Manifest.permission.CAMERA)
        }
        VoiceOutputButton(m)
        // Disconnect always shows as active and leaves the room through m.run.
        VoiceControl(InoriIcons.callEnd, m.t("断开连接", "Disconnect"), true) { m.run { it.leaveVoice() } }
    }
    if (blocked) CameraPermissionDialog(m) { blocked = false }
}

/** The notifications tab: the whole inbox, newest first, reloaded as unread ones come and go; a tap marks one read and opens its message. */
@Composable
fun Notifications(m: InoriModel) {
    // The page's state is held in MutableState objects rather than delegated vars, so load can
    // read and write them from outside this function.
    val busy = remember { mutableStateOf(false) }
    val cursor = remember { mutableIntStateOf(0) }
    val alive = remember { mutableStateOf(true) }
    val conflicts = remember { mutableStateOf(emptyList<JSONObject>()) }
    val inbox = remember { mutableStateOf(emptyList<JSONObject>()) }
    // alive turns false when the page leaves the composition, which stops load from writing to
    // these states.
    DisposableEffect(Unit) { onDispose { alive.value = false } }
    // Reloads whenever m.notifications changes, the unread set this tab follows.
    LaunchedEffect(m.notifications) { load(m, busy, cursor, alive, conflicts, inbox) }
    LazyColumn(Modifier.fillMaxSize()) {
        item { PageTitle(m.t("通知", "Notifications")) }
        // RefreshButton gets the same states as load, so its reload goes through the same busy
        // guard.
        item { RefreshButton(m, busy, cursor, alive, conflicts, inbox).run { Content() } }
        items(inbox.value, key = { it.id() }) { n ->
            Column(Modifier.fillMaxWidth().clickable { NotificationOpenClick(m, n)() }.padding(horizontal = 20.dp, vertical = 8.dp)) {
                Text(n.s("title"), fontWeight = FontWeight.Bold)
                Text(n.s("body"), maxLines = 3)
                Row { NotificationSubtitle(m, n).run { Content() } }
            }
        }
        // The load-more row shows only while the last page returned a nonzero nextCursor.
        if (cursor.intValue > 0) item { LoadEarlierButton(m, busy, cursor, alive, conflicts, inbox).run { Content() } }
    }
}

/**
 * The notification inbox's one pager (the notifications tab, CloudSettings, RefreshButton, LoadEarlierButton): the
 * newest page, or with [older] the page before [cursor], and the draft conflicts beside it.
 */
fun load(m: InoriModel, busy: MutableState<Boolean>, cursor: MutableIntState, alive: MutableState<Boolean>,
         conflicts: MutableState<List<JSONObject>>, inbox: MutableState<List<JSONObject>>, older: Boolean = false) {
    // One busy flag guards both load and preference, so a preference save in progress also
    // blocks a reload, and the reverse.
    if (busy.value) return
    // Set before the query starts; the finally below clears it only while the page is alive.
    busy.value = true
    // Example: the first load stores nextCursor 120. A call with older then sends beforeId 120 and
    // appends that page's rows. A page without nextCursor sets 0 and hides the button.
    m.run {
        try {
            // Paging asks for items before the current cursor; an empty argument fetches the
            // newest page.
            val payload = jo(m.rpc.query("notifications.get", if (older) obj("beforeId" to cursor.intValue) else obj()))
            // alive is cleared when the screen is gone, so work finishing later never writes to its state.
            if (alive.value) {
                // The draft conflicts are read again on every load, so they refresh together with
                // the inbox.
                conflicts.value = m.cloud.conflicts()
                // Older pages are appended after the loaded rows; a full reload replaces them.
                inbox.value = if (older) inbox.value + rows(payload, "notifications") else rows(payload, "notifications")
                // optInt gives 0 when "nextCursor" is absent, and 0 hides the load-more button
                // below, so a missing cursor ends paging.
                cursor.intValue = payload.optInt("nextCursor")
            }
        } finally { if (alive.value) busy.value = false }
    }
}

/** The language choices: the system's, or one of the two the texts hold. */
private val LANGUAGES = listOf(Mode("", "跟随系统", "System"), Mode("zh", "中文", "中文"), Mode("en", "English", "English"))

/** A settings hub page: its title, then the page's own settings. */
@Composable
fun SettingsPage(model: InoriModel, key: String) {
    // The cloud page draws its own title and layout, so it returns before the shared header and
    // column.
    if (key == "cloud") return CloudSettings(model)
    val context = LocalContext.current
    // Any key not matched here, including "updates", gets the Updates title.
    PageTitle(when (key) {
        "profile" -> model.t("个人资料", "Profile")
        "account" -> model.t("账号与安全", "Account & security")
        "cloud" -> model.t("账号同步与收件箱", "Account sync & inbox")
        "appearance" -> model.t("外观", "Appearance")
        "language" -> model.t("语言", "Language")
        "storage" -> model.t("缓存与连接", "Storage & connection")
        else -> model.t("检查更新", "Updates")
    })
    // The page body scrolls on its own, with 12 dp between settings.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when (key) {
            "profile" -> {
                // editing is remembered inside the profile branch, so it starts false whenever
                // that branch is composed anew.
                var editing by remember { mutableStateOf(false) }
                // Tapping the user's own row also opens the profile editor.
                UserRow(model, model.user(model.ownId)) { editing = true }
                Text(model.user(model.ownId).s("bio"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                ActionRow(InoriIcons.edit, model.t("编辑资料", "Edit profile")) { editing = true }
                if (editing) ProfileEditor(model) { editing = false }
            }
            // The you tab's account dialogs, which MobileRoot draws.
            "account" -> listOf("nickname" to model.t("昵称", "Nickname"), "password" to model.t("改密码", "Password"),
                "bot" to model.t("申请 Bot", "Apply for Bot"), "delete" to model.t("注销", "Delete Account")).forEach { (dialog, label) ->
                ActionRow(InoriIcons.accountCircle, label) { model.profileDialog = dialog }
            }
            "appearance" -> {
                // Each dropdown shows the current setting, uses the id itself as its key, and
                // passes the chosen id to the model's setter.
                LabeledDropdown(model.t("主题", "Theme"), model.theme, THEME_IDS, { it }) { model.setTheme(it) }
                LabeledDropdown(model.t("主色调", "Tone"), model.accent, ACCENT_IDS, { it }) { model.setAccent(it) }
                LabeledDropdown(model.t("字号", "Font Size"), model.fontSize, FONT_IDS, { it }) { model.setFontSize(it) }
                LabeledDropdown(model.t("消息间距", "Message Spacing"), model.density, DENSITY_IDS, { it }) { model.setDensity(it) }
            }
            "language" -> LabeledDropdown(model.t("语言", "Language"), model.language, LANGUAGES, { it.key }, { it.label(model) }) { model.setLanguage(it.key) }
            "storage" -> {
                CacheSettings(model)
                // Diagnostics are shared from the current context through DiagnosticLog.
                OutlinedButton({ DiagnosticLog.share(context) }) { Text(model.t("分享诊断信息", "Share diagnostics")) }
            }
            "updates" -> {
                Text(mobileRuntimeInfo(model.mode), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The button is disabled while a check is running; its result text appears below
                // only when not blank.
                Button({ model.run { it.updates.check(true) } }, enabled = !model.updates.checking) { Text(model.t("检查更新", "Check for updates")) }
                if (model.updates.message.isNotBlank()) Text(model.updates.message)
            }
        }
    }
}

@Composable
private fun TitleSheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit = {}) {
    // Every titled sheet here uses this: a modal bottom sheet with the page heading above its
    // content.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        PageTitle(title)
        content()
    }
}

/** Finds the open channel's messages as the query is typed; a result opens where it stands, marked. */
@Composable
fun SearchSheet(m: InoriModel, onDismiss: () -> Unit) = TitleSheet(m.t("搜索消息", "Search messages"), onDismiss) {
    var query by remember { mutableStateOf("") }
    var found by remember { mutableStateOf(listOf<JSONObject>()) }
    // Restarts on every change of query, cancelling the previous search; a blank query clears the
    // results, and a failed query gives an empty list.
    LaunchedEffect(query) {
        found = if (query.isBlank()) emptyList() else runCatching {
            // The query is trimmed, and the search covers only the open channel m.channel.
            rows(ja(m.rpc.query("messages.search", obj("channelId" to m.channel, "query" to query.trim()))))
        }.getOrDefault(emptyList())
    }
    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 20.dp), singleLine = true, label = { Text(m.t("搜索", "Search")) })
    // A tap closes the sheet before opening the result.
    MessageLines(m, found) { onDismiss(); m.openSearchResult(it) }
}

/** The pinned messages of the open channel ([pinned]), or the community's actions. */
@Composable
fun ActionsSheet(m: InoriModel, pinned: Boolean = false, onDismiss: () -> Unit) =
    if (pinned) TitleSheet(m.t("置顶消息", "Pinned messages"), onDismiss) {
        // Pins are cleared first so the previous channel's list does not show while the new one
        // loads.
        LaunchedEffect(m.channel) { m.pinned = emptyList(); m.run(::loadPinnedMessages) }
        MessageLines(m, m.pinned)
    } else CommunityActions(m, onDismiss)

/** Messages as a sheet lists them: the author and the text; [open] makes a row open its message. */
@Composable
private fun MessageLines(m: InoriModel, rows: List<JSONObject>, open: ((JSONObject) -> Unit)? = null) {
    // Capped at 420 dp so a long list scrolls inside the sheet.
    LazyColumn(Modifier.heightIn(max = 420.dp)) {
        items(rows, key = { it.id() }) { row ->
            Column(Modifier.fillMaxWidth().then(if (open != null) Modifier.clickable { open(row) } else Modifier).padding(horizontal = 20.dp, vertical = 10.dp)) {
                // The author comes from the message's userId field.
                Text(m.name(row.id("userId")), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                // Message content is HTML and is shown as plain text, cut to three lines with an
                // ellipsis.
                Text(plain(row.s("content")), maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** The open community's actions, each where this account may take it; one opens its sheet in place of the list. */
@Composable
private fun CommunityActions(m: InoriModel, onDismiss: () -> Unit) {
    // Without an open community in the list, the sheet draws nothing.
    val community = m.communities.firstOrNull { it.id() == m.community } ?: return
    // Empty shows the action list; any other value replaces it with that action's sheet, and each
    // sheet closes back to empty.
    var open by remember { mutableStateOf("") }
    if (open.isEmpty()) TitleSheet(community.s("name"), onDismiss) {
        // Settings, channels and roles need their permission; rules and leaving are always
        // offered.
        if (m.can("MANAGE_SETTINGS")) ActionRow(InoriIcons.settings, m.t("服务器设置", "Server settings")) { open = "settings" }
        ActionRow(InoriIcons.Policy, m.t("服务器规则与权限", "Server rules & permissions")) { open = "policy" }
        if (m.can("MANAGE_CHANNELS")) ActionRow(InoriIcons.tag, m.t("频道与分类", "Channels & categories")) { open = "channels" }
        if (m.can("MANAGE_ROLES")) ActionRow(InoriIcons.AdminPanelSettings, m.t("身份组", "Roles")) { open = "roles" }
        ActionRow(InoriIcons.Logout, m.t("退出服务器", "Leave server")) { open = "leave" }
    }
    // LeaveCommunityDialog gets both closers: one returns to the list, the other dismisses the
    // whole sheet.
    when (open) {
        "settings" -> CommunityEditor(m) { open = "" }
        "policy" -> CommunityPolicy(m) { open = "" }
        "channels" -> ChannelManager(m) { open = "" }
        "roles" -> RolesSheet(m) { open = "" }
        "leave" -> LeaveCommunityDialog(m, community, { open = "" }, onDismiss)
    }
}

/** The communities the server offers and this account hasn't joined; joining one adds it to the rail and opens it. */
@Composable
fun DirectorySheet(m: InoriModel, onDismiss: () -> Unit) = TitleSheet(m.t("发现服务器", "Discover servers"), onDismiss) {
    LazyColumn(Modifier.heightIn(max = 420.dp)) {
        // isMember defaults to true, so a community without the field counts as joined and is not
        // listed.
        items(m.communities.filter { !it.optBoolean("isMember", true) }, key = { it.id() }) { c ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(c.s("name"), fontWeight = FontWeight.Bold)
                    Text(c.s("description"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                // Inside m.run this joins, refreshes the structure, opens the community through
                // ServerRailHomeClick, then closes the sheet, in that order.
                TextButton({ m.run { it.rpc.mutate("communities.join", obj("communityId" to c.id())); it.refreshStructure(); ServerRailHomeClick(it, c)(); onDismiss() } }) {
                    Text(m.t("加入", "Join"))
                }
            }
        }
    }
}

/** A user's profile: the profile colour as its cover, avatar with presence, name, bio, and a message action. */
@Composable
fun ProfileSheet(m: InoriModel, user: JSONObject, onDismiss: () -> Unit) = ModalBottomSheet(onDismissRequest = onDismiss) {
    // The user is looked up again by id in the model, so the sheet shows the model's copy rather
    // than the passed object.
    val shown = m.user(user.id())
    // The cover uses profileColor, falling back to primaryContainer.
    Box(Modifier.fillMaxWidth().height(72.dp).background(profileAccent(shown.s("profileColor"), MaterialTheme.colorScheme.primaryContainer)))
    Column(Modifier.padding(20.dp)) {
        Avatar(m, shown, 72)
        Text(m.name(shown.id()), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("@" + shown.s("username") + " · " + statusLabel(m, shown.s("status")), color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (shown.s("bio").isNotBlank()) Text(shown.s("bio"), Modifier.padding(top = 12.dp))
    }
    // The message action shows only when a direct conversation exists; it switches to the friends
    // tab before opening it.
    m.directConversation(shown.id())?.let { dm ->
        ActionRow(InoriIcons.chatBubbleOutline, m.t("发消息", "Message")) { onDismiss(); m.setTab("friends"); m.openChannel(dm) }
    }
    Spacer(Modifier.height(24.dp))
}

/** The details sheet's actions in a group conversation. */
@Composable
fun ColumnScope.GroupConversationActions(m: InoriModel) {
    // The call button comes first, then leaving the group.
    CallButton(m)
    ActionRow(InoriIcons.Logout, m.t("退出群组", "Leave group")) { m.leaveGroup() }
}
