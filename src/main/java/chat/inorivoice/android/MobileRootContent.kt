/*
 * Lays out the phone-sized root screen in two stacked layers inside one inset-padded box. When
 * logged in, the back layer holds the server rail with the home or friends list. The front column
 * holds the login screen or whichever page m.page and m.tab select. The back layer stays composed
 * and is only marked inactive while another page covers it. Chat pages keep their saveable state
 * per channel and thread, trimmed after each composition to the eight most recently shown chats.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
internal fun MobileRootContent(
    insets: PaddingValues,
    m: InoriModel,
    exit: PageExit,
    watchFullscreen: Boolean,
    addServer: MutableState<Boolean>,
    directory: MutableState<Boolean>,
    lastHome: MutableState<String>,
    search: MutableState<Boolean>,
    details: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    watchExpanded: MutableState<Boolean>,
    back: () -> Unit,
    navigateBack: () -> Unit
) {
    // Keyed on login state and own id, so logging out or switching accounts starts a fresh holder
    // and drops every saved chat state.
    val savedState = key(m.loggedIn, m.ownId) { rememberSaveableStateHolder() }
    // A linked set keeps insertion order, so first() is the least recently shown chat. It uses the
    // same keys as the holder, so both reset together.
    val retainedChats = remember(m.loggedIn, m.ownId) { linkedSetOf<String>() }
    // A channel with no open thread uses 0, giving keys like "chat:<channel>:0" that stay apart
    // from its threads.
    val chatKey = "chat:${m.channel}:${m.thread?.id() ?: 0}"
    // Keep saved state only for the most recently opened chats.
    SideEffect {
        if (m.page == "chat") {
            // Removing and re-adding moves a key that is already present to the end. With nine
            // keys after the add, the loop evicts the oldest one and its saved state, leaving
            // eight.
            retainedChats.remove(chatKey)
            retainedChats += chatKey
            while (retainedChats.size > 8) {
                val stale = retainedChats.first()
                retainedChats.remove(stale)
                savedState.removeState(stale)
            }
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .padding(insets)
            .consumeWindowInsets(insets)
            .testTag("mobile-content")
    ) {
        if (m.loggedIn) {
            // The root layer counts as active only on the channels page with the home or friends
            // tab, the same condition as atRoot below.
            Box(Modifier.fillMaxSize().inactivePage(m.page != "channels" || m.tab !in listOf("home", "friends"))) {
                Row(Modifier.fillMaxSize()) {
                    ServerRail(m, { addServer.value = true }, { directory.value = true })
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(topStart = 24.dp))
                            .background(MaterialTheme.colorScheme.surface)
                    ) {
                        // The banner only appears above the home list, never above friends.
                        if (lastHome.value == "home") {
                            // Null when no community matches m.community or it has no banner
                            // object, and then nothing is drawn.
                            val banner = m.communities.firstOrNull { it.id() == m.community }?.optJSONObject("banner")
                            if (banner != null) {
                                AsyncImage(
                                    model = imageRequest(LocalContext.current, m, fileUrl(banner)),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(116.dp)
                                        .clip(RoundedCornerShape(topStart = 24.dp, bottomEnd = 14.dp, bottomStart = 14.dp)),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                        MobileHeader(
                            m,
                            { back() },
                            { search.value = true },
                            { details.value = true },
                            { menu.value = true },
                            lastHome.value
                        )
                        if (lastHome.value == "friends") Friends(m) else ChannelList(m)
                    }
                }
            }
        }
        // At root, the front column stays empty and transparent, so the back layer shows through.
        val atRoot = m.page == "channels" && m.tab in listOf("home", "friends")
        // Swipe-back is off at the home and friends root and during fullscreen watching. It is on
        // for the you and notifications tabs and for every other page.
        val swipeEnabled = m.loggedIn && !watchFullscreen &&
            (m.page != "channels" || m.tab in listOf("you", "notifications"))
        // All root states share one key. Any change of page, tab, channel or thread gives
        // navigationMotion a new key.
        val motionKey = if (atRoot) "root" else "${m.page}:${m.tab}:${m.channel}:${m.thread?.id() ?: 0}"
        Column(
            Modifier
                .fillMaxSize()
                .then(exit.modifier())
                .then(exit.swipeBack(swipeEnabled, { navigateBack() }))
                .then(navigationMotion(motionKey, exit = exit))
                .then(if (atRoot) Modifier else Modifier.background(MaterialTheme.colorScheme.background))
        ) {
            if (!m.loggedIn) {
                Login(m)
            } else if (!atRoot) {
                // Settings has no shared header and gets back directly instead.
                if (m.page != "settings" && !watchFullscreen) {
                    MobileHeader(
                        m,
                        { back() },
                        { search.value = true },
                        { details.value = true },
                        { menu.value = true }
                    )
                }
                when {
                    m.page == "voice" -> VoicePage(m, watchFullscreen, { watchExpanded.value = it })
                    m.page == "chat" -> {
                        // The loading view replaces the chat only while no messages are held. Once
                        // messages exist, a later load or error leaves them shown.
                        if (m.messages.isEmpty() && (m.channelLoading || m.channelLoadError.isNotEmpty())) {
                            ChannelLoading(m)
                        } else {
                            // Scoping ChatPage under chatKey lets each chat restore its own saved
                            // state when it is reopened.
                            savedState.SaveableStateProvider(chatKey) {
                                ChatPage(m)
                            }
                        }
                    }
                    m.page == "settings" -> SettingsHub(m, { back() })
                    // The direct conversations, as the friends tab lists them.
                    m.page == "reports" -> Friends(m)
                    // The tab branches are reached only for pages not matched above. Unmatched
                    // combinations show just the header.
                    m.tab == "you" -> OwnProfile(m)
                    m.tab == "notifications" -> Notifications(m)
                }
            }
        }
    }
}
