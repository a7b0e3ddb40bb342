/*
 * Holds the Android client's whole state as a view model. That covers the session and its socket,
 * the community structure, the open conversation with its messages and composer, voice and private
 * calls, and personal settings. Screens read the Compose state fields and call the methods, and
 * suspending work runs through run or action in viewModelScope, where a failure becomes the error
 * text. Server pushes reach event through subscriptions that connect sets up, tagged with the
 * session generation they were made in. Messages move through loadMessages, receiveMessage and
 * removeMessage, which keep a page cache and a change journal in step with the pushes.
 */
package chat.inorivoice.android

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Which part of the server rail is active: the direct messages (friends tab) or a community. */
enum class AppScreen { Home, Channels }

/**
 * The app's state and the calls the screens make. State is Compose state so that screens recompose;
 * rows from the server stay org.json objects.
 */
class InoriModel(app: Application) : AndroidViewModel(app) {
    /**
     * Only the token is kept here. starting begins true when a token was saved, before restore has
     * run.
     */
    private val prefs = app.getSharedPreferences("session", Context.MODE_PRIVATE)
    /**
     * Device-local personal settings and the language setting live here, and keep writes to this
     * store.
     */
    private val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The one socket client, shared with the voice engine and the cloud data. onCleared and
     * endSession close it.
     */
    val rpc = Rpc()
    val alerts = MessageAlerts(app)
    val updates = AppUpdates(app)
    val cloud = CloudUserData(app, rpc)
    val audio = InteractionAudio(app)
    val ringtone = CallRingtone(app)
    /**
     * The voice engine gets callbacks for its state text, for errors, for the own id (null while
     * ownId is 0, as when signed out) and for media recovery, which is launched through run.
     */
    val voice = VoiceEngine(app, rpc, { voiceState = it }, { setError(it) }, { ownId.takeIf { it > 0 } }, { run { recoverMediaFor(it) } })

    // Texts: t("中文", "English") picks one by the language setting, by default the system's.
    @set:JvmName("assignLanguage")
    var language by mutableStateOf(settings.getString("language", "").orEmpty())
    /**
     * Every t(...) call goes through this one inner instance, so it reads the current language on
     * each call.
     */
    val t = Texts()
    inner class Texts {
        // Only an exact "zh" picks Chinese. A blank setting falls back to the system language
        // code, so a Chinese system with no setting gives Chinese, and any other value gives
        // English.
        operator fun invoke(zh: String, en: String): String =
            if (language.ifBlank { Locale.getDefault().language } == "zh") zh else en

        // The cloud page's texts
        val settingsCloud get() = this("账号同步与收件箱", "Account sync & inbox")
        val settingsCloudSubtitle get() = this("主题、通知偏好和草稿随账号保存。", "Theme, notification preferences and drafts are kept with your account.")
        val settingsCloudThemesBody get() = this("主题会同步到你登录的其他设备。", "The theme follows you to the other devices you sign in on.")
        val settingsCloudKeepLocal get() = this("保留本地", "Keep local")
        val settingsCloudApplyCloud get() = this("使用云端", "Use cloud")
        val settingsCloudInbox get() = this("收件箱", "Inbox")
        val settingsCloudNoItems get() = this("新的通知会显示在这里。", "New notifications show up here.")
        val settingsEmpty get() = this("暂无内容", "Nothing here")
        val notifyPacks get() = this("私信通知", "Direct message notifications")
        val notifyPacksHint get() = this("有人私信你时通知。", "Notify when someone messages you directly.")
        val notifyUpdates get() = this("更新通知", "Update notifications")
        val notifyMode get() = this("通知方式", "Notification mode")
        val notifyModeDirect get() = this("直接通知", "Direct")
        val notifyModeWindow get() = this("应用内窗口", "In-app window")
        val chatMetaNotice get() = this("通知", "Notice")
        val accountActive get() = this("已读", "Read")
        val accountLoading get() = this("加载中…", "Loading…")
        val accountLoadMore get() = this("加载更多", "Load more")
    }

    // Session
    var starting by mutableStateOf(prefs.contains("token"))
    var startupFailed by mutableStateOf(false)
    var loggedIn by mutableStateOf(false)
    var ownId by mutableStateOf(0)
    var connectionOnline by mutableStateOf(false)
    var reconnecting by mutableStateOf(false)
    var reconnectAttempt: Deferred<Unit>? = null
    /**
     * networkRestored sends into this channel. With conflated capacity, trySend always has room,
     * and repeated signals collapse into one pending wake-up.
     */
    val retrySignal = Channel<Unit>(Channel.CONFLATED)
    /**
     * The generation is increased on every connect, and the push handlers capture the value
     * current at subscription time.
     */
    var sessionGeneration by mutableLongStateOf(0L)
    var buildInfo by mutableStateOf("")
    /**
     * This is the Gradle build type, such as "debug" or "release". refreshBuildInfo passes it on.
     */
    val mode: String = BuildConfig.BUILD_TYPE
    /**
     * This holds the object connect received. Its "user" and "version" fields are read later.
     */
    private var capabilities = JSONObject()

    // Errors: one text, shown as a snackbar; error = text and setError(text) both write it.
    @set:JvmName("assignError")
    var error by mutableStateOf("")
    /**
     * The property's JVM setter is renamed so that this function can keep the name setError
     * without a platform signature clash. The same pattern is used for language, tab, page,
     * community, muted and the settings.
     */
    fun setError(text: String) { error = text }
    /** An action's outcome as the management sheets write it: null on success, else the error text, shown as error. */
    var message: String? = null

    // Navigation
    @set:JvmName("assignTab")
    var tab by mutableStateOf("home")
    fun setTab(value: String) { tab = value }
    @set:JvmName("assignPage")
    var page by mutableStateOf("channels")
    fun setPage(value: String) { page = value }
    /**
     * Only the "friends" tab counts as Home, and every other tab value counts as Channels.
     */
    val screen: AppScreen get() = if (tab == "friends") AppScreen.Home else AppScreen.Channels
    var selectedUser by mutableStateOf<JSONObject?>(null)
    var profileDialog by mutableStateOf<String?>(null)
    /**
     * Both pickers must be assigned before first use, or reading them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var avatarPicker: ActivityResultLauncher<String>
    lateinit var backgroundPicker: ActivityResultLauncher<String>

    // Structure
    var users by mutableStateOf(listOf<JSONObject>())
    var communities by mutableStateOf(listOf<JSONObject>())
    var categories by mutableStateOf(listOf<JSONObject>())
    var channels by mutableStateOf(listOf<JSONObject>())
    @set:JvmName("assignCommunity")
    var community by mutableStateOf(0)
    fun setCommunity(id: Int) { community = id }
    var notifications by mutableStateOf(listOf<JSONObject>())
    /** The friends' user ids (relationships.get); their rows join users, where pushed presence reaches them. */
    var friends by mutableStateOf(listOf<Int>())
    /**
     * Counts are kept in a snapshot map, so a screen reading unreadCount recomposes when one
     * changes.
     */
    private val unread = mutableStateMapOf<Int, Int>()
    // What this account may do: the account's roles (its user row names them in roleIds) and its permissions in
    // each channel ({channelId: {permissions: {NAME: bool}}}), both from communities.sync.
    var roles by mutableStateOf(listOf<JSONObject>())
    var channelPermissions by mutableStateOf(JSONObject())

    // The open conversation
    var channel by mutableStateOf(0)
    var thread by mutableStateOf<JSONObject?>(null)
    /**
     * messages is always replaced with a new list rather than changed in place, so each change is
     * seen as a state write.
     */
    var messages by mutableStateOf(listOf<JSONObject>())
    var channelLoading by mutableStateOf(false)
    var channelLoadError by mutableStateOf("")
    /** Where the page before the held messages starts (the server's cursor); null once the first message is held. */
    var messageCursor by mutableStateOf<JSONObject?>(null)
    /** The message a search result or a notification opened, highlighted in the list. */
    var messageJumpId by mutableStateOf(0)
    /** The open channel's pinned messages, as the pinned sheet last loaded them. */
    var pinned by mutableStateOf(listOf<JSONObject>())
    val messageFontSize = 15f
    /**
     * Pages are kept under "channel:root" keys. The journal records pushed changes so that a page
     * still on its way can take them in.
     */
    private val pageCache = MessagePageCache()
    private val journal = MessageChangeJournal()
    /** The one translation shown, under the message translatedId; TranslationResultHandler writes it. */
    var translatedId by mutableStateOf(0)
    /**
     * The translation is passed as a MutableState so that TranslationResultHandler can write into
     * it directly.
     */
    val translation = mutableStateOf("")

    // The composer: its text (and a new forum post's title), the message it edits or replies to, the mentions picked
    // in it, and the files waiting to go with it in each channel.
    var composer by mutableStateOf("")
    var postTitle by mutableStateOf("")
    var editing by mutableStateOf<JSONObject?>(null)
    var reply by mutableStateOf<JSONObject?>(null)
    var mentions by mutableStateOf(listOf<Mention>())
    /**
     * Files wait under the channel id they were pasted in until Send takes them.
     */
    val attachments = mutableStateMapOf<Int, List<Uri>>()
    private val attemptStore = app.getSharedPreferences("send-attempts", Context.MODE_PRIVATE)
    /**
     * The send-attempt records are read and written through these two closures, so they go to
     * SharedPreferences and outlive the model.
     */
    private val sendAttempts = MessageSendAttempts({ attemptStore.getString(it, null) }, { key, value -> attemptStore.edit().putString(key, value).apply() })

    // Voice
    var voiceChannel by mutableStateOf(0)
    var voiceState by mutableStateOf("")
    @set:JvmName("assignMuted")
    var muted by mutableStateOf(false)
    fun setMuted(value: Boolean) { muted = value }
    var deafened by mutableStateOf(false)
    /**
     * 0 means no shared screen is being watched.
     */
    var screenOwner by mutableStateOf(0)
    /**
     * Rooms are held as {channelId: {users: {...}}}, which roomUsers reads and putRoom replaces.
     */
    var voiceMap by mutableStateOf(JSONObject())
    var privateCall by mutableStateOf<JSONObject?>(null)

    // Personal settings, kept on this device
    var background by mutableStateOf(settings.getString("background", BACKGROUND_TYPES.first().key)!!)
    @set:JvmName("assignTheme")
    var theme by mutableStateOf(settings.getString("theme", THEME_IDS.first())!!)
    @set:JvmName("assignAccent")
    var accent by mutableStateOf(settings.getString("accent", ACCENT_IDS.first())!!)
    @set:JvmName("assignFontSize")
    var fontSize by mutableStateOf(settings.getString("fontSize", "medium")!!)
    @set:JvmName("assignDensity")
    var density by mutableStateOf(settings.getString("density", "cozy")!!)
    var notificationState by mutableStateOf(settings.getString("notifications", notificationModes.first().key)!!)
    var privacyState by mutableStateOf(settings.getString("privacy", privacyModes.first().key)!!)
    var dmPrivacyState by mutableStateOf(settings.getString("dmPrivacy", privacyModes.first().key)!!)

    init {
        // A disconnect is handled in viewModelScope with its code; the other argument is ignored.
        rpc.onDisconnect = { code, _ -> viewModelScope.launch { connectionLost(this@InoriModel, code) } }
        // Those already in the room show at once, before the room's push.
        voice.onPeerJoined = { peer ->
            val users = roomUsers(voice.currentChannel)
            if (!users.has(peer)) putRoom(voice.currentChannel, JSONObject(users.toString()).put(peer, JSONObject()))
        }
        // The call rings while it is ringing, louder when incoming, and stops once answered or ended.
        viewModelScope.launch {
            // snapshotFlow skips only equal values, and JSONObject compares by identity. Every
            // newly assigned call object therefore runs ring or stop again, even when its state is
            // unchanged.
            snapshotFlow { privateCall }.collect { call ->
                if (call?.s("state") == "ringing") ringtone.ring(call.s("id"), call.id("calleeId") == ownId) else ringtone.stop()
            }
        }
    }

    /**
     * When the model goes, the socket and the audio are closed and any ring stops.
     */
    override fun onCleared() {
        rpc.close()
        audio.close()
        ringtone.stop()
    }

    /** Launches [block] in the model's scope; a failure becomes the error text, cancellation passes. */
    fun run(block: suspend (InoriModel) -> Unit) {
        // Each call launches its own coroutine, so two calls run side by side with no ordering
        // between them.
        viewModelScope.launch { runGuarded({ block(this@InoriModel) }, this@InoriModel) }
    }

    /** Runs a mutation; [done] gets null on success or the error text, which shows as the error too. */
    fun action(path: String, input: JSONObject, done: (String?) -> Unit = {}) {
        viewModelScope.launch {
            // The failure text is computed inside the coroutine. Rethrowing CancellationException
            // stops a cancelled scope from being reported as an error.
            val failure = try {
                rpc.mutate(path, input); null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An exception with no message is reported as "Error".
                e.message ?: "Error"
            }
            failure?.let(::setError)
            // done runs on success and on failure alike, in viewModelScope's main dispatcher.
            done(failure)
        }
    }

    suspend fun request(path: String, input: JSONObject): JSONObject = jo(rpc.query(path, input))

    /**
     * For an id not in users, a stub row holding only the id is returned, so callers always get an
     * object. name then finds neither field in it.
     */
    fun user(id: Int): JSONObject = users.firstOrNull { it.id() == id } ?: obj("id" to id)

    /**
     * The display name is preferred, and the username is used when the name is blank.
     */
    fun name(id: Int): String = user(id).let { it.s("name").ifBlank { it.s("username") } }

    /** The open community's members. */
    fun members(): List<JSONObject> = communities.firstOrNull { it.id() == community }?.optJSONArray("memberIds").strings().map { user(it.toInt()) }

    /** Whether this account holds [permission] in the open community: its owner holds every one, else its roles' lists. */
    fun can(permission: String): Boolean {
        // The account's role ids come from its own user row. Worked example: with roleIds [2, 5],
        // and role 5 listing "MANAGE" in its permissions, can("MANAGE") is true, while the
        // community owner passes every check before roles are read.
        val held = user(ownId).optJSONArray("roleIds").strings().map { it.toInt() }
        return communities.firstOrNull { it.id() == community }?.id("ownerId") == ownId ||
            roles.any { it.id() in held && permission in it.optJSONArray("permissions").strings() }
    }

    /** Uploads the picked image as the open community's [slot] ("icon" or "banner"). */
    suspend fun pickerAction(context: Context, uri: Uri, slot: String) {
        // The image is uploaded first and its result is set under the slot key. The structure is
        // then reloaded so the new icon or banner shows.
        rpc.mutate("communities.update", obj("communityId" to community, slot to uploadDocument(context, rpc, uri)))
        refreshStructure()
    }

    // Session: sign in, restore, connect, reconnect, expire

    fun login(identity: String, password: String, invite: String) = run {
        // The token that login returns goes straight to connect, and run turns any failure into
        // the error text.
        connect(rpc.login(identity, password, invite))
    }

    /** Restores the saved session at start; without one the sign-in screen shows. */
    fun restore() {
        // The model outlives a recreated activity, whose start calls this again.
        if (loggedIn) return
        // With no saved token, restore only clears starting, and the sign-in screen follows.
        val token = prefs.getString("token", "").orEmpty()
        if (token.isBlank()) { starting = false; return }
        // These flags are set before the launch, so the screens see a restore in progress at once.
        starting = true
        startupFailed = false
        viewModelScope.launch {
            try {
                restoreSession(this@InoriModel, token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An expired session was already cleared and goes to sign-in; anything else may pass.
                startupFailed = prefs.contains("token")
                DiagnosticLog.record("restore", e)
            } finally {
                starting = false
            }
        }
    }

    /** Opens the socket with [token], then loads the signed-in user and the structure. */
    suspend fun connect(token: String) {
        // The device's language tag goes with the connect, and the reply becomes the capabilities
        // read below.
        capabilities = rpc.connect(token, Locale.getDefault().toLanguageTag())
        // The generation is increased before subscribing, so every handler made below captures the
        // new value. dispatchEvent and receiveIfCurrent compare against it.
        sessionGeneration += 1
        val generation = sessionGeneration
        rpc.subscribeAll(eventPaths) { path, data -> run { dispatchEvent(generation, it, path, data) } }
        rpc.subscribe("calls.onChange") { data -> run { receiveIfCurrent(generation, it, data) } }
        val me = capabilities.optJSONObject("user") ?: JSONObject()
        // ownId must be set before setAccount and cloud.bind, which both key their data on it.
        ownId = me.id()
        sendAttempts.setAccount(apiOrigin, ownId)
        // The token is saved only once the socket has connected, so a failed sign-in leaves
        // nothing to restore.
        prefs.edit().putString("token", token).apply()
        // Cloud data is bound per server origin and account, as "origin:id".
        cloud.bind("$apiOrigin:$ownId")
        refreshThemeCloud()
        // The flush is launched on its own and not awaited, so it runs alongside the loads below.
        run { cloud.flush() }
        refreshStructure()
        loadUnreadNotifications()
        // Voice rooms are loaded once here, and voice.onRoom pushes keep them current after that.
        voiceMap = request("voice.rooms", JSONObject())
        // The own row is added when the sync did not include it, so user(ownId) finds the real
        // row.
        if (users.none { it.id() == ownId }) users = users + me
        // These two flags are set last. An exception earlier in connect leaves the account signed
        // out, and the screens switch only once the data is loaded.
        connectionOnline = true
        loggedIn = true
    }

    /** The server's pushes, subscribed at each connect; [event] applies them. */
    private val eventPaths = listOf("messages.onNew", "messages.onEdit", "messages.onDelete", "voice.onRoom", "notifications.onNew", "communities.onChange", "users.onPresence")

    /** Applies a push from [eventPaths]; dispatchEvent has dropped those of an older session. */
    suspend fun event(path: String, data: JSONObject) {
        // Someone else's new message in a channel not on screen makes that channel unread.
        val ch = data.id("channelId")
        // Worked example: on page "channels", another user's message in channel 7 moves unread[7]
        // from 2 to 3. The own messages, and any message in the channel open in chat, leave the
        // count alone.
        if (path == "messages.onNew" && data.id("userId") != ownId && (page != "chat" || ch != channel)) unread[ch] = unreadCount(ch) + 1
        when (path) {
            "messages.onNew" -> { receiveMessage(data); notice(data) }
            "messages.onEdit" -> receiveMessage(data, false)
            "notifications.onNew" -> loadUnreadNotifications()
            "messages.onDelete" -> removeMessage(data)
            // A community's settings, channels, roles or members changed.
            "communities.onChange" -> refreshStructure()
            "voice.onRoom" -> {
                // A push without a users object empties that room.
                putRoom(data.id("channelId"), data.optJSONObject("users") ?: JSONObject())
                // A share that ended is no longer watched.
                if (screenOwner != 0 && roomUsers(voiceChannel).optJSONObject(screenOwner.toString())?.optBoolean("sharingScreen") != true) watchScreen(0)
            }
            "users.onPresence" -> users = users.map { if (it.id() == data.id()) JSONObject(it.toString()).put("status", data.s("status")) else it }
        }
    }

    /** Reloads communities, categories, channels and the users they show. */
    suspend fun refreshStructure() {
        // One sync call returns every list below, so they are replaced together.
        val data = jo(rpc.query("communities.sync"))
        // Users known otherwise (friends, oneself) stay.
        users = data.rows("users").let { rows -> rows + users.filter { user -> rows.none { it.id() == user.id() } } }
        communities = data.rows("communities")
        categories = data.rows("categories")
        channels = data.rows("channels")
        roles = data.rows("roles")
        channelPermissions = data.optJSONObject("channelPermissions") ?: JSONObject()
        // What the server holds unread per channel ({channelId: count}), but for the channel on screen.
        val counts = data.optJSONObject("unread") ?: JSONObject()
        // The server's counts replace the local ones wholesale. The open chat channel is then
        // dropped, because it is being read.
        unread.clear()
        counts.keys().forEach { unread[it.toInt()] = counts.optInt(it) }
        if (page == "chat") unread.remove(channel)
        // The list also carries communities the directory offers (isMember false): fall back to a joined one.
        val joined = communities.filter { it.optBoolean("isMember", true) }
        // The open community falls back to the first joined one, or to 0 when none is joined. A
        // row without isMember counts as joined.
        if (joined.none { it.id() == community }) community = joined.firstOrNull()?.id() ?: 0
    }

    fun refreshAccount() = run { refreshStructure() }

    suspend fun loadFriends() {
        // Friend rows replace any held rows with the same id, and friends keeps the order the
        // server returned.
        val rows = rows(ja(rpc.query("relationships.get")))
        users = users.filter { user -> rows.none { it.id() == user.id() } } + rows
        friends = rows.map { it.id() }
    }

    fun checkConnection() {
        // A reconnect is asked for only while signed in with the socket down.
        if (loggedIn && !rpc.connected) requestReconnect()
    }

    /**
     * The write goes through viewModelScope, so it lands on the main dispatcher even when a
     * network callback arrives on another thread.
     */
    fun networkLost() { viewModelScope.launch { connectionOnline = false } }

    fun networkRestored() {
        viewModelScope.launch {
            // This wakes a reconnect loop that is waiting out its delay, so it tries again at
            // once.
            retrySignal.trySend(Unit)
            // A socket that outlived the loss is online again.
            if (loggedIn && rpc.connected && !reconnecting) connectionOnline = true
            // checkConnection starts a reconnect loop only when none is running and the socket is
            // down.
            checkConnection()
        }
    }

    /** Reconnects with the saved token, waiting longer after each failure or until the network returns. */
    fun requestReconnect() {
        // The reconnecting flag keeps a single loop running, and signing out stops requests
        // altogether.
        if (reconnecting || !loggedIn) return
        reconnecting = true
        viewModelScope.launch {
            var attempt = 0
            while (loggedIn) {
                try {
                    // coroutineScope makes a failure inside the attempt throw here, where the
                    // catch below records it.
                    coroutineScope { attemptReconnect(this@InoriModel) }
                    // Back: the open channel catches up on what was sent meanwhile, and a call gets its media again.
                    if (page == "chat") reloadMessages(this@InoriModel)
                    this@InoriModel.run { recoverMediaFor(it) }
                    break
                } catch (e: Exception) {
                    // attemptReconnect's own 30 s timeout is a failure; cancelling the model is not.
                    if (e is CancellationException && !isActive) throw e
                    DiagnosticLog.record("reconnect", e)
                }
                // The wait ends after retryDelayMillis(attempt) or at a retry signal, whichever
                // comes first. attempt grows after each use, so the first wait uses
                // retryDelayMillis(0). The loop stops once loggedIn turns false.
                withTimeoutOrNull(retryDelayMillis(attempt++)) { awaitRetrySignal(this@InoriModel) }
            }
            reconnecting = false
        }
    }

    /** The server ended the session: back to sign-in. */
    fun expireSession() {
        // The session is cleared before the message is set, so the message shows on the sign-in
        // screen.
        endSession()
        setError(t("登录已过期，请重新登录", "Session expired, sign in again"))
    }

    /** Forgets the session and shows sign-in. */
    fun endSession() {
        // The token goes first, so a restore that comes later finds nothing to reuse.
        prefs.edit().remove("token").apply()
        rpc.close()
        // Leaving voice is launched separately, and voiceChannel is still set when it starts.
        if (voiceChannel != 0) run { leaveVoice() }
        loggedIn = false
        startupFailed = false
        connectionOnline = false
        // ownId and the navigation return to their initial values, ready for the next sign-in.
        ownId = 0
        tab = "home"
        page = "channels"
    }

    /**
     * A reconnect in progress outranks offline, and offline outranks online.
     */
    fun connectionLabel(): String = when {
        reconnecting -> t("正在重连…", "Reconnecting…")
        !connectionOnline -> t("离线", "Offline")
        else -> t("在线", "Online")
    }

    fun checkUpdates() = run { updates.check(false) }

    fun refreshBuildInfo() {
        // With a server version the result is "Server <version> · <runtime>". With a blank version
        // only the runtime text remains.
        buildInfo = listOf(capabilities.s("version").takeIf { it.isNotBlank() }?.let { "Server $it" }, mobileRuntimeInfo(mode))
            .filterNotNull().joinToString(" · ")
    }

    // Conversations

    fun openChannel(id: Int) {
        // show runs before page changes, so the chat page opens on an already emptied and loading
        // conversation.
        show(id, null)
        page = "chat"
    }

    /** Opens a found message (or a notification's) in its channel, or in its thread when it is a reply, marked. */
    fun openSearchResult(row: JSONObject) {
        // In its tab and community, as a notification's tap opens a channel (MainActivity).
        tab = if (isDirectMessage(row.id("channelId"))) "friends" else "home"
        // The community changes only when the channel is known and belongs to a community.
        channels.firstOrNull { it.id() == row.id("channelId") }?.id("communityId")?.takeIf { it > 0 }?.let { community = it }
        // A reply opens its thread through a stub root that holds only the parent id, and the
        // message itself becomes the jump target.
        show(row.id("channelId"), row.id("parentMessageId").takeIf { it > 0 }?.let { obj("id" to it) }, row.id())
        page = "chat"
    }

    /** Leaves the open conversation, keeping its draft, for channel [id] or its thread [root], whose draft comes back; [jump] is marked before the load starts. */
    private fun show(id: Int, root: JSONObject?, jump: Int = 0) {
        // The order matters here. keepDraft saves under the old channel and thread before they
        // change, and it skips an edit, whose text cancelComposing then clears.
        keepDraft()
        cancelComposing()
        channel = id
        unread.remove(id)
        thread = root
        // The list is emptied before the load, so the old conversation's messages never show under
        // the new one.
        messages = emptyList()
        messageJumpId = jump
        // The draft is looked up under the new channel and the thread root, 0 for none, so each
        // conversation restores its own text and title.
        val draft = draft(id, root?.id() ?: 0)
        composer = plain(draft?.s("content").orEmpty())
        postTitle = draft?.s("title").orEmpty()
        mentions = emptyList()
        // The load runs in its own coroutine and can show the cached page first.
        run { loadMessages() }
    }

    /** The open conversation's draft: the one waiting to be saved, else the server's. */
    private fun draft(id: Int, root: Int): JSONObject? =
        (if (cloud.hasPending(id, root)) cloud.pendingDrafts() else cloud.snapshot.rows("drafts"))
            .firstOrNull { it.id("channelId") == id && it.id("parentMessageId") == root }

    /** Saves what the composer holds (not an edit) as the open conversation's draft, through CloudUserData. */
    fun keepDraft() {
        // A blank composer gives empty HTML, and trailing whitespace is dropped before conversion.
        val html = if (composer.isBlank()) "" else messageHtml(composer.trimEnd(), mentions)
        // Nothing is queued while editing, or when there is no text, no title and no stored draft.
        // An emptied composer with a stored draft still queues, so the saved draft is replaced by
        // empty content.
        if (editing != null || html.isEmpty() && postTitle.isEmpty() && draft(channel, openThreadRoot) == null) return
        cloud.queue(channel, openThreadRoot, html, postTitle)
        run { cloud.flush() }
    }

    /**
     * A channel that is not in the list counts as not direct.
     */
    fun isDirectMessage(id: Int = channel): Boolean = channels.firstOrNull { it.id() == id }?.optBoolean("isDm") == true

    /**
     * Only channel type "FORUM" counts as a forum, and an unknown channel counts as not one.
     */
    fun isForum(): Boolean = channels.firstOrNull { it.id() == channel }?.s("type") == "FORUM"

    fun unreadCount(channelId: Int): Int = unread[channelId] ?: 0

    /**
     * Loads the open channel's latest messages, or the open thread's, showing the page kept from the last visit
     * meanwhile; [earlier] loads the page before the held ones. Changes pushed while the page is on its way are
     * applied to it (the journal).
     */
    suspend fun loadMessages(earlier: Boolean = false) {
        val root = thread
        // Channel 12 gives the key "12:0", and thread 45 in it gives "12:45".
        val key = "$channel:${root?.id() ?: 0}"
        // For the latest page, the cached copy shows at once and is replaced when the server
        // answers.
        if (!earlier) pageCache.get(key)?.let { messages = it.messages; messageCursor = it.cursor }
        channelLoading = true
        channelLoadError = ""
        // The journal read is opened before the request and always closed in finally. Its second
        // part tells reconcile which changes arrived meanwhile.
        val read = journal.begin()
        try {
            val where = if (root != null) obj("messageId" to root.id()) else obj("channelId" to channel)
            // The cursor is sent only when loading earlier messages, so a plain load always gets
            // the latest page.
            val page = jo(rpc.query(if (root != null) "messages.getThread" else "messages.get", mergeState(where, if (earlier) messageCursor else null)))
            // When the conversation changed during the request, the result is dropped.
            // channelLoading is left alone, because the newer load owns it.
            if (key != "$channel:${thread?.id() ?: 0}") return
            val rows = journal.reconcile(channel, root?.id(), read.second, page.rows("messages"), !earlier)
            // An earlier page is prepended. distinctBy keeps the first copy of an id, which is the
            // earlier page's.
            messages = if (earlier) (rows + messages).distinctBy { it.id() } else rows
            // A null cursor means no older page exists, which hides the load-earlier button.
            messageCursor = page.optJSONObject("cursor")
            pageCache.put(key, messages, messageCursor)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure keeps whatever messages are held and only sets the error text.
            channelLoadError = e.message ?: t("加载失败", "Loading failed")
        } finally {
            journal.end(read)
            if (key == "$channel:${thread?.id() ?: 0}") channelLoading = false
        }
        // A marked message (a search result, a notification) that the held pages lack is in an earlier one.
        if (channelLoadError.isEmpty() && messageCursor != null && messageJumpId != 0 && messages.none { it.id() == messageJumpId }) loadMessages(true)
    }

    /** A new or changed message: kept for pages on their way, and shown when it belongs to what is open (a change only where it is shown). */
    fun receiveMessage(row: JSONObject, new: Boolean = true) {
        // Every change is recorded, even for conversations not on screen, so a load in flight can
        // take it in.
        journal.record(row.id("channelId"), row.id(), row)
        // The whole channel's cached pages are dropped, so no later visit shows a stale copy.
        pageCache.invalidateChannel(row.id("channelId"))
        // A held message is replaced in place. A new one is appended only in its own conversation:
        // a thread reply carries the root's id as parentMessageId, while a channel message carries
        // 0, matching openThreadRoot when no thread is open.
        if (messages.any { it.id() == row.id() }) messages = messages.map { if (it.id() == row.id()) row else it }
        else if (new && row.id("channelId") == channel && row.id("parentMessageId") == openThreadRoot) messages = messages + row
    }

    /** Alerts of a message meant for this account (MessageNoticePolicy): none on the open conversation in the foreground, silent under do-not-disturb. */
    private fun notice(row: JSONObject) {
        val ch = row.id("channelId")
        // The policy decides from the notification mode, the row, the own id and whether the
        // channel is direct. The alert then learns whether the conversation is open and whether
        // the own status is "dnd".
        if (MessageNoticePolicy.includes(notificationMode, row, ownId, isDirectMessage(ch)))
            alerts.show(row, name(row.id("userId")), page == "chat" && ch == channel, user(ownId).s("status") == "dnd")
    }

    /** The unread notifications, which the You bar's badge counts. */
    suspend fun loadUnreadNotifications() { notifications = request("notifications.get", obj("unread" to true)).rows("notifications") }

    fun removeMessage(row: JSONObject) {
        // Null in the journal marks a deletion for any page still on its way.
        journal.record(row.id("channelId"), row.id(), null)
        pageCache.invalidateChannel(row.id("channelId"))
        messages = messages.filter { it.id() != row.id() }
    }

    /** The open thread's root message id, 0 when none is open. */
    val openThreadRoot: Int get() = thread?.id() ?: 0

    /** Shows [root]'s thread; closeThread or Back returns to the channel. */
    fun openThread(root: JSONObject) = show(channel, root)

    /**
     * Going back to the channel goes through show as well, so the thread's draft is kept and the
     * channel's comes back.
     */
    fun closeThread() = show(channel, null)

    /** "N replies": opens that message's thread, or closes it when it is the open one. */
    fun loadReplies(id: Int) {
        // The root is looked up only among the held messages. An id that is not held does nothing.
        if (openThreadRoot == id) closeThread() else messages.firstOrNull { it.id() == id }?.let(::openThread)
    }

    fun setReplyTo(msg: JSONObject) { reply = msg }

    fun openProfile(userId: Int) { selectedUser = user(userId) }

    /** Drops the reply and the edit in progress (with the edited text). */
    fun cancelComposing() {
        // Only an edit's text is cleared, so a reply's text survives cancelling the reply.
        if (editing != null) composer = ""
        editing = null
        reply = null
    }

    /** Replaces the "@…" typed from [start] to the end with a mention of [user], which send turns into a span. */
    fun mention(user: JSONObject, start: Int) {
        // Worked example: with "hi @an", start 3 and the user Anna, the composer becomes "hi @Anna
        // " and a Mention(3, "@Anna", id) is added. Text before start is kept, so earlier mentions
        // keep their positions.
        val label = "@" + name(user.id())
        composer = composer.substring(0, start) + label + " "
        mentions = mentions + Mention(start, label, user.id())
    }

    /** Why the open conversation refuses this account's messages, or null when it may take them. */
    fun sendRefusal(): String? = when (messageAccess(obj("roles" to JSONArray(roles), "channelPermissions" to channelPermissions), user(ownId), channel)) {
        // Roles and per-channel permissions are wrapped into one object for messageAccess. Any
        // result other than the two denials gives null.
        MessageAccess.ACCOUNT_DENIED -> t("你的账号不能发送消息", "Your account can't send messages")
        MessageAccess.CHANNEL_DENIED -> t("你不能在此频道发送消息", "You can't send messages in this channel")
        else -> null
    }

    /**
     * Sends the composer's text with the uploaded files [ids] to the open channel or thread, or saves the message
     * being edited, then empties the composer and calls [onSent]. A send that failed and is tried again with the same
     * content keeps its clientMessageId, so the server posts it once.
     */
    fun send(ids: List<String>, onSent: () -> Unit) {
        // Only trailing whitespace is trimmed, and leading spaces stay in the message.
        val text = composer.trimEnd()
        // The edit is captured before launching, so changes made while the request runs do not
        // turn the send into an edit or out of one.
        val edit = editing
        // Blank text with no files sends nothing and does not call onSent.
        if (text.isBlank() && ids.isEmpty()) return
        val content = messageHtml(text, mentions)
        run {
            if (edit != null) {
                // The server's edited row goes through receiveMessage, which replaces the held
                // copy.
                receiveMessage(jo(rpc.mutate("messages.edit", obj("messageId" to edit.id(), "content" to content))))
            } else {
                // The destination is captured at press time, so opening another conversation
                // mid-send still clears the right draft.
                val (target, root) = channel to openThreadRoot
                val destination = "$target:$root"
                val input = obj("channelId" to target, "parentMessageId" to root, "replyToId" to (reply?.id() ?: 0),
                    "content" to content, "fileIds" to JSONArray(ids), "forumTitle" to postTitle.trim())
                // identify sees the input before clientMessageId is added, and complete forgets
                // the record only after the server accepted the message.
                val clientId = sendAttempts.identify(destination, input)
                receiveMessage(jo(rpc.mutate("messages.send", input.put("clientMessageId", clientId))))
                sendAttempts.complete(destination, clientId)
                // The draft is cleared only when it still holds the content just sent.
                cloud.clearIfMatches(target, root, content)
                postTitle = ""
                run { cloud.flush() }
            }
            // The composer is emptied only after the server answered. On a failure, run reports
            // the error and the text stays for another try.
            composer = ""
            editing = null
            reply = null
            mentions = emptyList()
            onSent()
        }
    }

    fun translate(msg: JSONObject, target: String) = run {
        // The id is set and the old text blanked before the request, so no earlier translation
        // shows under this message.
        translatedId = msg.id()
        translation.value = ""
        TranslationResultHandler(translation).handle(rpc.mutate("messages.translate", obj("messageId" to msg.id(), "target" to target)))
    }

    suspend fun channelLoadRetry() = loadMessages()

    private fun conversation(id: Int = channel): JSONObject? = channels.firstOrNull { it.id() == id }

    /** The open conversation when it is a group: a direct conversation of more than two members; null in a 1:1 or a channel. */
    fun groupConversation(id: Int = channel): JSONObject? = conversation(id)?.takeIf { it.optBoolean("isDm") && conversationMembers(id).size > 2 }

    fun conversationTitle(id: Int = channel): String {
        val open = conversation(id) ?: return ""
        // A channel shows its name. An unnamed direct conversation lists the other members, so
        // members 1 (self), 4 and 9 give "Ana, Bo".
        if (!open.optBoolean("isDm")) return open.s("name")
        return open.s("name").ifBlank { conversationMembers(id).filter { it.id() != ownId }.joinToString(", ") { name(it.id()) } }
    }

    /** The 1:1 conversation with [userId], or null. */
    fun directConversation(userId: Int): Int? = channels.firstOrNull { dm ->
        dm.optBoolean("isDm") && conversationMembers(dm.id()).map { it.id() }.toSet() == setOf(ownId, userId)
    }?.id()

    fun leaveGroup() = run {
        // The conversation is left on the server before the page changes. The structure reload
        // then drops the conversation from the lists.
        rpc.mutate("dms.leaveGroup", obj("channelId" to channel))
        page = "channels"
        refreshStructure()
    }

    /**
     * A channel's own memberIds come first. Failing that, its community's members are used, and
     * without a community every known user.
     */
    fun conversationMembers(id: Int = channel): List<JSONObject> {
        val open = conversation(id) ?: return emptyList()
        val ids = open.optJSONArray("memberIds")
        if (ids != null) return (0 until ids.length()).map { user(ids.optInt(it)) }
        val members = communities.firstOrNull { it.id() == open.id("communityId") }?.optJSONArray("memberIds")
            ?: return users
        return (0 until members.length()).map { user(members.optInt(it)) }
    }

    fun selectUser(user: JSONObject) { selectedUser = user }

    // Voice

    suspend fun joinVoice(channelId: Int) {
        // join runs first, so a failure leaves voiceChannel and the page unchanged.
        voice.join(channelId, muted, deafened, false)
        voiceChannel = channelId
        page = "voice"
        audio.play("join")
    }

    suspend fun leaveVoice() {
        // The server is told first, then the engine closes, and the local state and page are
        // reset.
        leaveVoiceIfConnected(this)
        voice.close()
        voiceChannel = 0
        screenOwner = 0
        if (page == "voice") page = "channels"
        audio.play("leave")
    }

    /** Who is in a voice channel's room: {userId: {muted, deafened, webcamEnabled, sharingScreen}}. */
    fun roomUsers(channelId: Int): JSONObject = voiceMap.optJSONObject(channelId.toString())?.optJSONObject("users") ?: JSONObject()

    private fun putRoom(channelId: Int, users: JSONObject) {
        // voiceMap is rebuilt from its text, so the state gets a new object and readers recompose.
        // The old object stays untouched.
        voiceMap = JSONObject(voiceMap.toString()).put(channelId.toString(), obj("users" to users))
    }

    /** Watches userId's shared screen, or stops watching with 0. */
    fun watchScreen(userId: Int) = run {
        // userId 0 stops watching, and screenOwner records whose screen is watched.
        if (userId == 0) voice.stopWatch() else voice.watch(userId)
        screenOwner = userId
    }

    fun toggleCamera() = run { voice.toggleCamera() }

    suspend fun recoverMedia() {
        // A recovery rejoins the current room with the same flags, marked by the last argument,
        // and does nothing outside voice.
        if (voiceChannel != 0) voice.join(voiceChannel, muted, deafened, true)
    }

    fun toggleMute() {
        // The microphone is muted while either flag is set. Worked example: muted false and
        // deafened true gives mute(true).
        muted = !muted
        voice.mute(muted || deafened)
        audio.play(if (muted) "mute" else "unmute")
    }

    fun toggleDeafen() {
        // Undeafening restores the microphone only when muted is also false.
        deafened = !deafened
        voice.deafen(deafened)
        voice.mute(muted || deafened)
        audio.play(if (deafened) "deafen" else "undeafen")
    }

    /**
     * The returned action leaves voice whenever the mini bar runs it.
     */
    fun voiceMiniBarAction(): suspend (InoriModel) -> Unit = { it.leaveVoice() }

    fun voiceMiniBarLabel(): String = t("断开连接", "Disconnect")

    fun startPrivateCall() = run {
        // The server's call row becomes privateCall, and the collector started in init rings while
        // its state is "ringing".
        privateCall = jo(rpc.mutate("calls.start", obj("channelId" to channel)))
    }

    fun acceptPrivateCall() = run {
        // Accepting without a pending call does nothing. Otherwise the server's reply replaces the
        // call, the alert goes, and the room is joined.
        val call = privateCall ?: return@run
        privateCall = jo(rpc.mutate("calls.accept", obj("callId" to call.s("id"))))
        alerts.dismissCall()
        joinVoice(call.id("channelId"))
    }

    fun endPrivateCall() = run {
        val call = privateCall ?: return@run
        // privateCall is cleared before the server call, so the ring stops at once. The room is
        // left only when it is the call's channel.
        privateCall = null
        alerts.dismissCall()
        rpc.mutate("calls.end", obj("callId" to call.s("id")))
        if (voiceChannel == call.id("channelId")) leaveVoice()
    }

    suspend fun receiveCall(call: JSONObject) {
        // An ended call clears privateCall, and only the callee gets the incoming-call alert.
        privateCall = call.takeIf { it.s("state") != "ended" }
        if (privateCall != null && call.id("calleeId") == ownId) alerts.call(call, name(call.id("callerId")))
        else alerts.dismissCall()
        // The caller joins once the call is answered; an ended call leaves its room.
        val channelId = call.id("channelId")
        // Worked example: when the own call is accepted in channel 5 and voiceChannel is 0, the
        // caller joins 5.
        if (call.s("state") == "accepted" && call.id("callerId") == ownId && voiceChannel != channelId) joinVoice(channelId)
        if (call.s("state") == "ended" && voiceChannel == channelId) leaveVoice()
    }

    // Personal settings

    private fun keep(key: String, value: String) = settings.edit().putString(key, value).apply()

    /**
     * Background, accent, font size and density stay on this device only. Theme and language are
     * also saved to the account.
     */
    fun setBackground(item: BackgroundType) { background = item.key; keep("background", item.key) }
    fun setTheme(value: String) { theme = value; keep("theme", value); sync("theme", value) }
    fun setLanguage(value: String) { language = value; keep("language", value); sync("language", value) }
    fun setAccent(value: String) { accent = value; keep("accent", value) }
    fun setFontSize(value: String) { fontSize = value; keep("fontSize", value) }
    fun setDensity(value: String) { density = value; keep("density", value) }
    /** The one message-notification mode that MessageNoticePolicy reads: the you tab's "all", "mentions" or "none";
     *  CloudSettings' "mode" preference ("direct", "window", which the policy takes as "all") writes it too. */
    val notificationMode: String get() = notificationState
    /**
     * Both overloads store the key under "notifications", which notificationMode reads.
     */
    fun setNotificationMode(item: Mode) = setNotificationMode(item.key)
    fun setNotificationMode(key: String) { notificationState = key; keep("notifications", key) }
    fun setPrivacy(item: Mode) = run {
        // The server is asked first, and local state and storage change only after it succeeds.
        rpc.mutate("users.updatePrivacy", obj("friendRequests" to item.key))
        privacyState = item.key; keep("privacy", item.key)
    }
    fun setDmPrivacy(item: Mode) = run {
        // Same order as setPrivacy, for the direct-message setting.
        rpc.mutate("users.updatePrivacy", obj("directMessages" to item.key))
        dmPrivacyState = item.key; keep("dmPrivacy", item.key)
    }

    /** Saves a preference to the account, where [refreshCloud] on another device finds it. */
    private fun sync(key: String, value: String) = run { cloud.savePreference(key, value) }

    /** The account's preferences ({key, value, revision}) as the last [refreshCloud] found them. */
    var preferences by mutableStateOf(listOf<JSONObject>())

    /** Reloads the account's drafts and preferences. */
    suspend fun refreshCloud() {
        // The fetched data goes into the cloud snapshot, and preferences is read back from that
        // snapshot.
        cloud.apply(request("userData.get", JSONObject()))
        preferences = cloud.snapshot.rows("preferences")
    }

    /** Takes the theme and language the account holds: at sign-in, and again when the cloud page opens; a failure shows. */
    suspend fun refreshThemeCloud() = runGuarded({
        refreshCloud()
        // Stored theme and language values overwrite the local ones and are kept. Other keys are
        // ignored.
        for (row in preferences) when (row.s("key")) {
            "theme" -> { theme = row.s("value"); keep("theme", theme) }
            "language" -> { language = row.s("value"); keep("language", language) }
        }
    }, this)

    /** Saves one of the account's notification preferences (dm, updates, mode) and reloads them. */
    suspend fun saveAccountPreference(key: String, value: Any) {
        // The account copy is saved first, then the local mode follows, then the reload picks up
        // the saved revision.
        cloud.savePreference(key, value)
        // "mode" is the one notification mode the you tab sets too.
        if (key == "mode") setNotificationMode(value.toString())
        refreshCloud()
    }

    /** Saves profile fields: name, bio, profileColor, or an uploaded file's id as avatar or background. */
    suspend fun updateProfile(input: JSONObject) {
        // The server's returned row replaces the own user row, so the name and avatar update
        // everywhere.
        val me = jo(rpc.mutate("users.updateProfile", input))
        users = users.map { if (it.id() == ownId) me else it }
    }

    /** Deletes the account, confirmed by its password; the session ends and sign-in shows. */
    suspend fun deleteAccount(password: String) {
        // The session ends only when the server accepted the password, because a failed mutate
        // throws before endSession.
        rpc.mutate("users.deleteAccount", obj("password" to password))
        endSession()
    }

    fun setPresence(status: String) = run {
        // The own status changes locally only after the server accepted it, and a copied row keeps
        // the old object untouched.
        rpc.mutate("users.setPresence", obj("status" to status))
        users = users.map { if (it.id() == ownId) JSONObject(it.toString()).put("status", status) else it }
    }
}
