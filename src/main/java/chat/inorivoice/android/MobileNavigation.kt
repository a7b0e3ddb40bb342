/*
 * Builds the phone layout of the chat client from a shared InoriModel whose page, tab, voice and
 * selection fields drive what each composable shows. MobileRoot shows the startup screen until
 * startup ends, then lays out the scaffold with a voice mini bar and bottom bar, stacks any open
 * sheets above it, and routes the back key through back and navigateBack. Those two helpers read
 * remembered tab states that MobileRoot keeps current, so the screen comes back to the tab that
 * was open before settings or the You and notifications tabs. The remaining composables render the
 * server rail, the grouped channel list, the mini bar, the own-profile panels, the settings hub
 * with its overlaid sub-page, and a voice join sheet that asks for microphone permission before
 * joining.
 */
package chat.inorivoice.android

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.mutableStateMapOf
import org.json.JSONObject
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.Box
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

@Composable
fun MobileRoot(m: InoriModel, snack: SnackbarHostState, contentInsets: WindowInsets = WindowInsets.ime) {
    // While the model is starting or startup has failed, nothing else is composed, so none of the
    // state below is remembered until the main screen first appears.
    if (m.starting || m.startupFailed) {
        StartupScreen(m)
        return
    }
    UpdatePrompt(m)
    // The private call UI is composed whenever the model holds a private call, on top of whatever
    // page is showing.
    m.privateCall?.let { PrivateCallUi(m, it) }
    // The content below reads and writes these through their MutableStates.
    val searchState = remember { mutableStateOf(false) }; var search by searchState
    val detailsState = remember { mutableStateOf(false) }; var details by detailsState
    var pinnedVisible by remember { mutableStateOf(false) }
    val membersState = remember { mutableStateOf(false) }; var members by membersState
    val actionsState = remember { mutableStateOf(false) }; var actions by actionsState
    val addServer = remember { mutableStateOf(false) }
    // lastTab starts at the current tab and is then updated by the SideEffect below; navigateBack
    // reads it to restore the tab when settings is closed.
    val lastTabState = remember { mutableStateOf(m.tab) }; var lastTab by lastTabState
    // lastHome only ever holds "home" or "friends"; back from the You or notifications tab returns
    // to it.
    val lastHomeState = remember { mutableStateOf("home") }; var lastHome by lastHomeState
    // Keyed on the voice channel and the screen owner, so joining another channel or a new sharer
    // starts collapsed again; being saveable, it survives recreation for the same keys.
    val watchExpandedState = rememberSaveable(m.voiceChannel, m.screenOwner) { mutableStateOf(false) }; var watchExpanded by watchExpandedState
    // The watch view only counts as open while the voice page is showing and a video track exists,
    // even if the saved flag is still true.
    val watchOpen = watchExpanded && m.page == "voice" && m.voice.video != null
    // Clears the saved flag once the user leaves the voice page or the video ends, so it does not
    // reopen on its own when they come back.
    LaunchedEffect(m.page, m.voice.video) { if (m.page != "voice" || m.voice.video == null) watchExpanded = false }
    val reducedMotion = LocalReducedMotion.current
    val activity = LocalActivity.current
    // Hide the system bars while the shared video is expanded.
    DisposableEffect(activity, watchOpen) {
        val window = activity?.window
        val systemBars = WindowInsetsCompat.Type.systemBars()
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // The behaviour is saved before it is changed so that onDispose can put it back, falling
        // back to the default behaviour when no controller was found.
        val previous = controller?.systemBarsBehavior
        // While hidden, the bars can still be shown for a moment by a swipe from the edge.
        if (watchOpen) {
            controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller?.hide(systemBars)
        }
        onDispose {
            // Only the run that hid the bars restores them; a run with watchOpen false leaves the
            // window alone.
            if (watchOpen) {
                controller?.systemBarsBehavior = previous ?: WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                controller?.show(systemBars)
            }
        }
    }
    // Runs after every composition but skips the settings page, so lastTab keeps the tab that was
    // active when settings opened. Example: on tab "you", open settings; lastTab stays "you", and
    // back from settings sets the tab to "you".
    SideEffect { if (m.page != "settings") lastTab = m.tab }
    LaunchedEffect(m.tab) { if (m.tab == "home" || m.tab == "friends") lastHome = m.tab }
    val exit = rememberPageExit()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    fun back() = back(exit, keyboard, focus, m, lastTabState, lastHomeState)
    // Enabled only when logged in and off the plain channels view or on the You or notifications
    // tab; on channels with the home or friends tab, the system handles back instead.
    BackHandler(m.loggedIn && (m.page != "channels" || m.tab == "you" || m.tab == "notifications")) {
        // Back first collapses the expanded video, and only a later press navigates.
        if (watchOpen) {
            watchExpanded = false
        } else {
            back()
        }
    }
    Scaffold(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(contentInsets),
        contentWindowInsets = WindowInsets.safeDrawing,
        snackbarHost = { SnackbarHost(snack) },
        bottomBar = {
            if (m.loggedIn) Column(Modifier.fillMaxWidth().wrapContentHeight().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp).clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceContainerHigh)) {
                // The mini bar shows only while connected to a voice channel (non-zero id) and
                // away from the voice page; with reduced motion every duration becomes 0, so it
                // appears and vanishes with no animation.
                AnimatedVisibility(visible = m.voiceChannel != 0 && m.page != "voice", enter = fadeIn(tween(if (reducedMotion) 0 else 160)) + expandVertically(tween(if (reducedMotion) 0 else 180)), exit = fadeOut(tween(if (reducedMotion) 0 else 100)) + shrinkVertically(tween(if (reducedMotion) 0 else 180))) { VoiceMiniBar(m) }
                // The You bar is added under the mini bar only on the channels page.
                if (m.page == "channels") YouBar(m)
            }
        }
    ) { p ->
        MobileRootContent(p, m, exit, watchOpen, addServer, membersState, lastHomeState, searchState, detailsState, actionsState, watchExpandedState, { back() }) { navigateBack(keyboard, focus, m, lastTabState, lastHomeState) }
    }
    if (search) SearchSheet(m, { search = false })
    if (actions) ActionsSheet(m) { actions = false }
    // The pinned list reuses the actions sheet, with true passed as its second argument.
    if (pinnedVisible) ActionsSheet(m, true) { pinnedVisible = false }
    // The members flag and the add-server state open the same directory sheet, and dismissing it
    // clears both so neither reopens it.
    if (members || addServer.value) DirectorySheet(m) { members = false; addServer.value = false }
    // The details sheet is shown by the details flag and closed by setting it false on dismiss.
    if (details) ModalBottomSheet(onDismissRequest = { details = false }) {
        // Shows the conversation title, or the members label when the title is blank.
        Text(m.conversationTitle().ifBlank { m.t("成员", "Members") }, Modifier.padding(20.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Closes the details sheet before opening search, so the two sheets are never open
        // together.
        ActionRow(InoriIcons.search, m.t("搜索消息", "Search messages")) { details = false; search = true }
        // The pinned messages entry is offered only on the chat page.
        if (m.page == "chat") ActionRow(InoriIcons.pushPin, m.t("置顶消息", "Pinned messages")) { details = false; pinnedVisible = true }
        m.groupConversation()?.let { GroupConversationActions(m) }
        Text(m.t("成员", "Members"), Modifier.padding(horizontal = 20.dp, vertical = 12.dp), fontWeight = FontWeight.Bold)
        // The member list is capped at 420 dp high and keyed by member id. Each row shows the
        // name, or the id when the name is blank, and a tap selects that user, which opens the
        // profile sheet below.
        LazyColumn(Modifier.heightIn(max = 420.dp)) { items(m.conversationMembers(), key = { it.id() }) { member -> Row(Modifier.fillMaxWidth().clickable { m.selectUser(member) }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) { Avatar(m, member, 30); Column(Modifier.padding(start = 10.dp).weight(1f)) { Text(member.optString("name").ifBlank { member.optString("id") }); Text(member.optString("id"), color = MaterialTheme.colorScheme.onSurfaceVariant) } } } }
    }
    // The profile sheet stays while selectedUser is set, and dismissing it clears the selection.
    m.selectedUser?.let { ProfileSheet(m, it) { m.selectedUser = null } }
    // The profile dialog is shown for whatever key profileDialog holds; OwnProfile sets it from
    // its buttons.
    m.profileDialog?.let { ProfileDialog(m, it) }
}

// Small state readers and writers used by the mobile root screen, plus the navigate-back and back
// handlers that move the page and tab state and load messages when a chat is left.

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag6(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeFlag10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag9(state: MutableState<Boolean>): Boolean = state.value

private fun readFlag12(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag15(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRestoreTab(state: MutableState<String>): String = state.value

private fun readReturnTab(state: MutableState<String>): String = state.value

private fun readFlag25(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag26(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Moves one step back in the page and tab state: the keyboard is hidden and focus cleared first so
 * no text field keeps input. The branches are tried in order and only the first match runs, so a
 * thread open on the chat page is closed before the page changes. Leaving settings returns to
 * channels and restores returnTab. Any other page returns to channels with the tab unchanged. On
 * channels with the You or notifications tab, the tab becomes restoreTab. On channels with any
 * other tab, nothing changes.
 */
private fun navigateBack(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    model: InoriModel,
    returnTab: MutableState<String>,
    restoreTab: MutableState<String>,
) {
    keyboardController?.hide()
    focusManager.clearFocus()
    when {
        // Keeps the thread's draft and brings back the channel's.
        model.thread != null && model.page == "chat" -> model.closeThread()

        model.page == "settings" -> {
            model.page = "channels"
            model.tab = readReturnTab(returnTab)
        }

        model.page != "channels" -> model.page = "channels"
        model.tab == "you" || model.tab == "notifications" -> model.tab = readRestoreTab(restoreTab)
    }
}

/**
 * Hands navigateBack to pageExit.back as the block to run, so MobileRoot's back key goes through
 * the page exit, while the plain navigate-back callback calls navigateBack directly.
 */
private fun back(
    pageExit: PageExit,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    model: InoriModel,
    returnTab: MutableState<String>,
    restoreTab: MutableState<String>,
) {
    pageExit.back {
        navigateBack(keyboardController, focusManager, model, returnTab, restoreTab)
    }
}

/**
 * Builds the 72 dp rail: a friends button, a divider, one button per joined community, then add
 * and discover buttons, each with 12 dp between them.
 */
@Composable
fun ServerRail(model: InoriModel, onAdd: () -> Unit, onDirectory: () -> Unit) {
  LazyColumn(
    modifier = Modifier.width(72.dp).fillMaxHeight(),
    contentPadding = PaddingValues(vertical = 12.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    item { with(ServerRailFriendsButton(model)) { invoke() } }
    item { HorizontalDivider(Modifier.width(32.dp)) }
    // A community missing the isMember field counts as joined, because optBoolean defaults to
    // true; only an explicit false hides it. Items are keyed by community id.
    items(model.communities.filter { it.optBoolean("isMember", true) }, key = { it.id() }) { server ->
      ServerRailCommunityButton(model, server, active = model.screen == AppScreen.Channels && model.community == server.id(), click = ServerRailHomeClick(model, server), longClick = ServerRailCommunityClick(model, server, onAdd))
    }
    item { with(ServerRailAddButton(onAdd, model)) { invoke() } }
    item { with(ServerRailDiscoverButton(onDirectory, model)) { invoke() } }
  }
}

@Composable
fun ChannelList(m: InoriModel) {
  // Remembered per community, so collapse choices reset when another community is opened; the map
  // goes by group id, and a missing entry means expanded.
  val collapsed = remember(m.community) { mutableStateMapOf<Int, Boolean>() }
  // The filter text is saved per community, so switching communities starts with an empty filter.
  val search = rememberSaveable(m.community) { mutableStateOf("") }
  LazyColumn(
    Modifier.fillMaxSize().then(dismissKeyboardOnMessageScroll()),
    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
  ) {
    item { ChannelSearchItem(m, search)(this) }
    // Only categories of the current community are used, ordered by their position field.
    val categories = m.categories.filter { it.id("communityId") == m.community }.sortedBy { it.optInt("position") }
    // With no categories, channels are split into two built-in groups with ids -1 for text and -2
    // for voice; otherwise a group with id 0 comes before the real categories.
    val groups = if (categories.isEmpty()) {
      listOf(obj("id" to -1, "name" to m.t("文字频道", "TEXT CHANNELS")), obj("id" to -2, "name" to m.t("语音频道", "VOICE CHANNELS")))
    } else {
      listOf(obj("id" to 0, "name" to m.t("频道", "CHANNELS"))) + categories
    }
    // Each group takes the community's non-DM channels whose name contains the filter text,
    // ignoring case; an empty filter matches every name.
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
      // A group with no matching channels gets no header at all, so a search hides empty groups
      // entirely.
      if (rows.isEmpty()) return@forEach
      // Header keys are prefixed strings, so they cannot collide with the channel id keys of the
      // rows.
      item(key = "group-${group.id()}") {
        ChannelGroupHeader(collapsed, group)(this)
      }
      // A collapsed group hides its rows only while the filter is blank; during a search its
      // matches are listed anyway.
      if (collapsed[group.id()] == true && search.value.isBlank()) return@forEach
      items(rows.size, key = { rows[it].id() }) { i -> ChannelListItem(rows, m)(this, i) }
    }
  }
}

/**
 * Bar shown while connected to voice away from the voice page; tapping anywhere outside the
 * controls opens the voice page.
 */
@Composable
fun VoiceMiniBar(model: InoriModel) {
    Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(
            Modifier
                .fillMaxWidth()
                .testTag("voice-mini-bar")
                .clickable { model.setPage("voice") }
                .padding(start = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(InoriIcons.graphicEq, null, tint = Color(0xFF3BAA72))
            // A 64 by 40 dp video preview appears only when the voice state has a video track.
            model.voice.video?.let { track ->
                VideoSurface(model, track, Modifier.padding(start = 8.dp).width(64.dp).height(40.dp))
            }
            Column(Modifier.weight(1f).padding(10.dp)) {
                // Finds the connected channel among the loaded channels; if it is not there, the
                // generic voice label is shown instead of a name.
                val channel = model.channels.firstOrNull { id(it) == model.voiceChannel }
                Text(
                    channel?.let { s(it, "name") } ?: model.t("语音", "Voice"),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Text(
                    model.voiceState,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Deafened also counts as muted here, so the icon, the label and the active state show
            // muted, and the tap still calls toggleMute.
            VoiceControl(
                if (model.muted || model.deafened) InoriIcons.micOff else InoriIcons.mic,
                if (model.muted || model.deafened) model.t("取消静音", "Unmute") else model.t("静音", "Mute"),
                model.muted || model.deafened
            ) { model.toggleMute() }
            // The action and its label both come from the model, so the button's text and what it
            // does stay together.
            TextButton(
                { model.run(model.voiceMiniBarAction()) },
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text(model.voiceMiniBarLabel())
            }
        }
    }
}

/**
 * Lists the signed-in user's settings in sections: account, personalization, privacy and support,
 * then presence, friends and a settings button.
 */
@Composable
fun OwnProfile(model: InoriModel) {
    val user = model.user(model.ownId)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            ProfileSection(model.t("账户", "Account"), InoriIcons.badge) {
                PanelBox {
                    Text(avatarText(user), fontSize = 52.sp)
                    // The picker button is shown only while the avatar field is null; once set, a
                    // short note replaces it.
                    if (user.isNull("avatar")) {
                        Button({ model.avatarPicker.launch("image/*") }, Modifier.fillMaxWidth()) {
                            Icon(InoriIcons.image, null)
                            Spacer(Modifier.width(8.dp))
                            Text(model.t("头像", "Avatar"))
                        }
                    } else {
                        Text(
                            model.t("头像已设置", "Avatar set"),
                            color = inoriColors().muted,
                            fontSize = 12.sp
                        )
                    }
                    // These buttons only set profileDialog to a key; MobileRoot then shows the
                    // matching ProfileDialog while that field is non-null.
                    Button({ model.profileDialog = "nickname" }, Modifier.fillMaxWidth()) {
                        Icon(InoriIcons.badge, null)
                        Spacer(Modifier.width(8.dp))
                        Text(model.t("昵称", "Nickname"))
                    }
                    Button({ model.profileDialog = "password" }, Modifier.fillMaxWidth()) {
                        Icon(InoriIcons.lock, null)
                        Spacer(Modifier.width(8.dp))
                        Text(model.t("改密码", "Password"))
                    }
                    Button(
                        { model.profileDialog = "bot" },
                        Modifier.fillMaxWidth(),
                        enabled = !flag(user, "bot") && !flag(user, "server_bot")
                    ) { Text(model.t("申请 Bot", "Apply for Bot")) }
                    Button({ model.profileDialog = "delete" }, Modifier.fillMaxWidth()) {
                        Icon(InoriIcons.close, null)
                        Spacer(Modifier.width(8.dp))
                        Text(model.t("注销", "Delete Account"))
                    }
                }
            }
        }
        item {
            ProfileSection(model.t("个性化", "Personalization"), InoriIcons.settings) {
                PanelBox {
                    // Each dropdown shows the model's current value and writes a choice back
                    // through the matching setter; for background types, the key is what
                    // identifies each option.
                    LabeledDropdown(model.t("背景", "Background"), model.background, BACKGROUND_TYPES, { it.key }) {
                        model.setBackground(it)
                    }
                    LabeledDropdown(model.t("主题", "Theme"), model.theme, THEME_IDS, { it }) {
                        model.setTheme(it)
                    }
                    LabeledDropdown(model.t("主色调", "Tone"), model.accent, ACCENT_IDS, { it }) {
                        model.setAccent(it)
                    }
                    LabeledDropdown(model.t("字号", "Font Size"), model.fontSize, FONT_IDS, { it }) {
                        model.setFontSize(it)
                    }
                    LabeledDropdown(model.t("消息间距", "Message Spacing"), model.density, DENSITY_IDS, { it }) {
                        model.setDensity(it)
                    }
                    Button({ model.run { uploadBackground(it) } }, Modifier.fillMaxWidth()) {
                        Icon(InoriIcons.image, null)
                        Spacer(Modifier.width(8.dp))
                        Text(model.t("上传背景", "Upload Background"))
                    }
                }
            }
        }
        item {
            ProfileSection(model.t("隐私", "Privacy"), InoriIcons.shield) {
                PanelBox {
                    // The three privacy dropdowns use each option's key for matching and its label
                    // for display; the two permission dropdowns share the same privacyModes
                    // options.
                    LabeledDropdown(
                        model.t("消息通知", "Message notification"),
                        model.notificationState,
                        notificationModes,
                        { it.key },
                        { it.label(model) }
                    ) { model.setNotificationMode(it) }
                    LabeledDropdown(
                        model.t("好友申请权限", "Friend request permission"),
                        model.privacyState,
                        privacyModes,
                        { it.key },
                        { it.label(model) }
                    ) { model.setPrivacy(it) }
                    LabeledDropdown(
                        model.t("DM 权限", "DM permission"),
                        model.dmPrivacyState,
                        privacyModes,
                        { it.key },
                        { it.label(model) }
                    ) { model.setDmPrivacy(it) }
                }
            }
        }
        item {
            ProfileSection(model.t("支持", "Support"), InoriIcons.bot) {
                PanelBox {
                    Button({ model.setPage("reports") }, Modifier.fillMaxWidth()) {
                        Icon(InoriIcons.flag, null)
                        Spacer(Modifier.width(8.dp))
                        Text(model.t("私聊和举报", "DMs and Reports"))
                    }
                    Button({ model.refreshBuildInfo() }, Modifier.fillMaxWidth()) {
                        Icon(InoriIcons.history, null)
                        Spacer(Modifier.width(8.dp))
                        Text(model.t("刷新构建", "Refresh Build"))
                    }
                    Text(
                        model.buildInfo.ifBlank { mobileRuntimeInfo(model.mode) },
                        color = inoriColors().muted,
                        fontSize = 12.sp
                    )
                }
            }
        }
        item { PresenceChoices(model) }
        item { with(OwnProfileFriendsRow(model)) { invoke() } }
        item { with(OwnProfileSettingsButton(model)) { invoke() } }
    }
}

// The settings hub screen: the search field, the grouped settings list and the open settings page.
@Composable
internal fun SettingsHub(model: InoriModel, onBack: () -> Unit) {
    // An empty page value means the list is showing; any other value names the sub-page drawn over
    // the list. It is saved, so an open sub-page survives recreation.
    val page = rememberSaveable { mutableStateOf("") }
    val search = rememberSaveable { mutableStateOf("") }
    val exit = rememberPageExit()
    val focusManager = LocalFocusManager.current
    // 切页时清除输入焦点
    LaunchedEffect(currentPage(page)) { focusManager.clearFocus() }
    val returnToList = { backSection(exit, page) }
    // 子页打开时，返回键回到设置列表
    BackHandler(enabled = currentPage(page).isNotEmpty(), onBack = returnToList)
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().inactivePage(currentPage(page).isNotEmpty()),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { SettingsHeaderItem(model, onBack) }
            item { SettingsHubSearchField(search, model)(this) }
            // Each triple is a page key, an icon and the label; the search matches against the
            // label only.
            val settingsRows = listOf(
                Triple("profile", InoriIcons.accountCircle, model.t("个人资料", "Profile")),
                Triple("account", InoriIcons.lock, model.t("账号与安全", "Account & security")),
                Triple("cloud", InoriIcons.cloud, model.t("账号同步与收件箱", "Account sync & inbox")),
                Triple("appearance", InoriIcons.palette, model.t("外观", "Appearance")),
                Triple("language", InoriIcons.language, model.t("语言", "Language")),
                Triple("storage", InoriIcons.storage, model.t("缓存与连接", "Storage & connection")),
                Triple("updates", InoriIcons.systemUpdate, model.t("检查更新", "Updates"))
            )
            listOf(
                model.t("账号设置", "Account settings") to setOf("profile", "account", "cloud"),
                model.t("应用设置", "App settings") to setOf("appearance", "language", "storage", "updates")
            ).forEach { (title, keys) ->
                val filtered = settingsRows.filter { it.first in keys && it.third.contains(searchText(search), true) }
                if (filtered.isNotEmpty()) {
                    item { SettingsHubSectionHeading(title)(this) }
                    item { SettingsHubSectionCard(filtered, page)(this) }
                }
            }
            // The empty state is added only when no row in any section matches.
            if (settingsRows.none { it.third.contains(searchText(search), true) }) {
                item { SettingsHubEmptyState(model)(this) }
            }
            item { SettingsFooter() }
        }
        // 二级设置页叠在列表上方显示
        if (currentPage(page).isNotEmpty()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .then(exit.modifier())
                    .then(exit.swipeBack(true) { setCurrentPage(page, "") })
                    .then(navigationMotion(currentPage(page), true, exit))
                    .background(MaterialTheme.colorScheme.background)
            ) {
                TextButton(onClick = { backSection(exit, page) }) {
                    Icon(InoriIcons.arrowBack, null)
                    Text(model.t("所有设置", "All settings"))
                }
                // The sub-page is drawn with the current page key.
                SettingsPage(model, currentPage(page))
            }
        }
    }
}

private fun currentPage(state: MutableState<String>) = state.value

internal fun searchText(state: MutableState<String>) = state.value

private fun backSection(exit: PageExit, state: MutableState<String>) {
    // Clears the page inside exit.back, the same path the back key and the arrow button take.
    exit.back { setSettingsHubSection(state, "") }
}

// Bottom sheet that asks whether to join the voice channel muted, then joins it
// (or opens the voice page when already connected to this channel).
@Composable fun VoiceJoinSheet(m: InoriModel, ch: JSONObject, close: () -> Unit) {
    // Shows who is already in the channel and lets the user choose to join muted; the join goes
    // through a microphone permission check first.
    val context = LocalContext.current
    // Starts from the model's current mute setting and is remembered for as long as the sheet
    // stays composed.
    val startMuted = remember { mutableStateOf(m.muted) }
    // The permission result handler gets the same mute state, so a choice made before the system
    // prompt still applies after it is granted.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        voiceJoinSheetPermissionResult(m, close, startMuted, ch, granted)
    }
    ModalBottomSheet(onDismissRequest = close) {
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            Icon(InoriIcons.volumeUp, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
            Text(ch.s("name"), Modifier.padding(top = 16.dp), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(m.t("\u52a0\u5165\u524d\u53ef\u4ee5\u5148\u5173\u95ed\u9ea6\u514b\u98ce", "Choose whether to join muted"), Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Users come from the voice map entry keyed by the channel id as a string; a missing
            // entry or users object gives an empty row.
            val users = m.voiceMap.optJSONObject(ch.id().toString())?.optJSONObject("users")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keys that are not whole numbers are dropped, so only numeric user ids get an
                // avatar.
                val ids = users?.keys()?.asSequence()?.mapNotNull { it.toIntOrNull() }?.toList().orEmpty()
                items(ids.size) { i -> VoiceJoinSheetAvatarItem(ids, m, i) }
            }
            Row(Modifier.fillMaxWidth().padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                FilledTonalIconButton(onClick = { setVoiceJoinSheetStartMuted(startMuted, !voiceJoinSheetStartMuted(startMuted)) }) {
                    VoiceJoinMuteIcon(m, startMuted)
                }
                Button(onClick = {
                    if (m.voiceChannel == ch.id()) {
                        m.page = "voice"
                        close()
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        // With permission already granted, the chosen mute state is written to the
                        // model before the join starts, and the sheet closes right away.
                        m.muted = voiceJoinSheetStartMuted(startMuted)
                        m.run { m.joinVoice(ch.id()) }
                        close()
                    } else permission.launch(Manifest.permission.RECORD_AUDIO)
                }, Modifier.weight(1f).padding(start = 12.dp)) {
                    // The label switches between opening voice and joining, using the same channel
                    // check as the click.
                    Text(if (m.voiceChannel == ch.id()) m.t("进入语音", "Open voice") else m.t("加入", "Join"))
                }
            }
        }
    }
}

// Small state-setting and state-reading callbacks used by the mobile screens, plus the voice join
// permission result handler.

private fun voiceJoinSheetStartMuted(state: MutableState<Boolean>): Boolean = state.value

private fun setVoiceJoinSheetStartMuted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Called by the permission launcher with the user's answer. On a grant it applies the chosen mute
 * state, joins and dismisses the sheet; on a refusal it only sets an error, and the sheet stays
 * open so the user can try again.
 */
private fun voiceJoinSheetPermissionResult(
    model: InoriModel,
    dismissSheet: () -> Unit,
    muteState: MutableState<Boolean>,
    channel: JSONObject,
    granted: Boolean,
) {
    if (granted) {
        // Uses setMuted here, where the direct-join path in the button assigns muted.
        model.setMuted(voiceJoinSheetStartMuted(muteState))
        // Join the channel in the background once the microphone permission is granted
        model.run { model.joinVoice(channel.id()) }
        dismissSheet()
    } else {
        model.setError(model.t("需要麦克风权限才能加入语音", "Microphone permission required"))
    }
}

private fun setMobileRootValue19(state: MutableState<String>, value: String) { state.value = value }

private fun setMobileRootValue22(state: MutableState<String>, value: String) { state.value = value }

private fun serverRailDpValue(state: State<Dp>): Float = state.value.value

private fun serverRailColorValue(state: State<Color>): Color = state.value

private fun setChannelListFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setYouBarFloatValue(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setSettingsHubSection(state: MutableState<String>, value: String) { state.value = value }

/**
 * Sets the settings hub page key; an empty string returns from the sub-page to the list.
 */
internal fun setCurrentPage(state: MutableState<String>, value: String) { state.value = value }
