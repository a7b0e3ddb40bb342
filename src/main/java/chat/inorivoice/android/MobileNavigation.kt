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

@Composable
fun MobileRoot(m: InoriModel, snack: SnackbarHostState, contentInsets: WindowInsets = WindowInsets.ime) {
    // The startup screen replaces the whole UI, and returning here means none of the state below
    // is created until startup ends.
    if (m.starting || m.startupFailed) {
        StartupScreen(m)
        return
    }
    UpdatePrompt(m)
    m.privateCall?.let { PrivateCallUi(m, it) }
    var search by remember { mutableStateOf(false) }
    var details by remember { mutableStateOf(false) }
    var pinnedVisible by remember { mutableStateOf(false) }
    var members by remember { mutableStateOf(false) }
    var actions by remember { mutableStateOf(false) }
    var lastTab by remember { mutableStateOf(m.tab) }
    var lastHome by remember { mutableStateOf("home") }
    // Keyed on the voice channel and screen owner, so joining another channel or a new sharer
    // always starts collapsed.
    var watchExpanded by rememberSaveable(m.voiceChannel, m.screenOwner) { mutableStateOf(false) }
    val watchOpen = watchExpanded && m.page == "voice" && m.voice.video != null
    // Collapse when leaving the voice page or when the video ends, so returning later does not
    // reopen full screen.
    LaunchedEffect(m.page, m.voice.video) { if (m.page != "voice" || m.voice.video == null) watchExpanded = false }
    val reducedMotion = LocalReducedMotion.current
    val activity = LocalActivity.current
    // Hide the system bars while the shared video is expanded.
    DisposableEffect(activity, watchOpen) {
        val window = activity?.window
        val systemBars = WindowInsetsCompat.Type.systemBars()
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // Captured before hiding, so the behaviour in place beforehand comes back on dispose
        // rather than a fixed default.
        val previous = controller?.systemBarsBehavior
        if (watchOpen) {
            controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller?.hide(systemBars)
        }
        onDispose {
            // This checks the watchOpen captured when the effect started, so a run that never hid
            // the bars never shows them either.
            if (watchOpen) {
                controller?.systemBarsBehavior = previous ?: WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                controller?.show(systemBars)
            }
        }
    }
    // Runs after every composition but skips settings, so back from settings returns to the tab
    // that opened it.
    SideEffect { if (m.page != "settings") lastTab = m.tab }
    // Only home and friends count as a home tab to fall back to.
    LaunchedEffect(m.tab) { if (m.tab == "home" || m.tab == "friends") lastHome = m.tab }
    val exit = rememberPageExit()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    fun back() = navigateBack(exit, keyboard, focus, m, lastTab) { lastHome = it }
    // Disabled when logged out and on the root channels page of other tabs, letting the system
    // handle back there.
    BackHandler(m.loggedIn && (m.page != "channels" || m.tab == "you" || m.tab == "notifications")) {
        // Back collapses the expanded video before it navigates anywhere.
        if (watchOpen) {
            watchExpanded = false
        } else {
            back()
        }
    }
    // The default ime insets lift the content above the soft keyboard.
    Scaffold(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(contentInsets),
        contentWindowInsets = WindowInsets.safeDrawing,
        snackbarHost = { SnackbarHost(snack) },
        bottomBar = {
            if (m.loggedIn) Column(Modifier.fillMaxWidth().wrapContentHeight().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp).clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceContainerHigh)) {
                // Shown only while in a voice channel and away from its page; reduced motion makes
                // every duration zero.
                AnimatedVisibility(visible = m.voiceChannel != 0 && m.page != "voice", enter = fadeIn(tween(if (reducedMotion) 0 else 160)) + expandVertically(tween(if (reducedMotion) 0 else 180)), exit = fadeOut(tween(if (reducedMotion) 0 else 100)) + shrinkVertically(tween(if (reducedMotion) 0 else 180))) { VoiceBar(m) }
                if (m.page == "channels") YouBar(m)
            }
        }
    ) { p ->
        MobileContent(m, exit, watchOpen, keyboard, focus, lastTab, lastHome, { members = it }, { details = it }, { pinnedVisible = it }, { search = it }, { actions = it }, { watchExpanded = it }) { lastTab = it.tab; lastHome = it.tab }
    }
    if (search) SearchSheet(m, { search = false })
    if (actions) ActionsSheet(m) { actions = false }
    if (pinnedVisible) ActionsSheet(m, true) { pinnedVisible = false }
    if (members) DirectorySheet(m) { members = false }
    if (details) ModalBottomSheet(onDismissRequest = { details = false }) {
        // A blank title falls back to the Members label.
        Text(m.conversationTitle().ifBlank { m.t("成员", "Members") }, Modifier.padding(20.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        ActionRow(InoriIcons.search, m.t("搜索消息", "Search messages")) { details = false; search = true }
        if (m.page == "chat") ActionRow(InoriIcons.pushPin, m.t("置顶消息", "Pinned messages")) { details = false; m.run { m.groupConversation()?.let { m.pinnedVisible = true } } }
        m.groupConversation()?.let { GroupConversationActions(m) }
        Text(m.t("成员", "Members"), Modifier.padding(horizontal = 20.dp, vertical = 12.dp), fontWeight = FontWeight.Bold)
        // Member ids serve as keys and must be unique, since LazyColumn rejects duplicate keys; a
        // blank name shows the id.
        LazyColumn(Modifier.heightIn(max = 420.dp)) { items(m.conversationMembers(), key = { it.id() }) { x -> Row(Modifier.fillMaxWidth().clickable { m.selectUser(x) }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) { UserAvatar(m, x, 30.dp); Column(Modifier.padding(start = 10.dp).weight(1f)) { Text(x.optString("name").ifBlank { x.optString("id") }); Text(x.optString("id"), color = MaterialTheme.colorScheme.onSurfaceVariant) } } } }
    }
    m.selectedUser?.let { ProfileSheet(m, it) { m.selectedUser = null } }
}
