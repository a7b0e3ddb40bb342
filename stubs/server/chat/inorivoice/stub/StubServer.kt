// A small in-memory replacement of the app's server, for tests and the start command. It runs on OkHttp's
// MockWebServer at 127.0.0.1 on a free port and speaks what Rpc.kt speaks: HTTP login, the update feed, and the
// WebSocket RPC protocol (queries, mutations, subscriptions). Its data lives in memory, seeded from one small
// file (stubs/server/seed.json); nothing is written back.
package chat.inorivoice.stub

import chat.inorivoice.android.id
import chat.inorivoice.android.obj
import chat.inorivoice.android.rows
import chat.inorivoice.android.s
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** A handler's refusal; the client receives it as {error: {message, data: {code}}}. */
class StubFailure(val code: String, message: String) : Exception(message)

fun fail(code: String, message: String): Nothing = throw StubFailure(code, message)

class StubServer(seed: File = File("stubs/server/seed.json")) {
    /** The seed as read; each part of the server takes its rows from it. */
    internal val data = JSONObject(seed.readText())
    val users = rows(data.optJSONArray("users")).toMutableList()
    val communities = rows(data.optJSONArray("communities")).toMutableList()
    val categories = rows(data.optJSONArray("categories")).toMutableList()
    /** Community channels and direct conversations (isDm true, communityId 0, with memberIds). */
    val channels = rows(data.optJSONArray("channels")).toMutableList()
    val invites = rows(data.optJSONArray("invites")).toMutableList()

    /** token → user id, one per successful login. */
    internal val tokens = ConcurrentHashMap<String, Int>()
    private val connections = ConcurrentHashMap.newKeySet<Connection>()
    /** Routes and handlers run one at a time under this lock, so they can change the state freely. */
    private val lock = Any()
    private val server = MockWebServer()

    /** What a handler gets: the caller's user id and the request's input ({} when none was sent). */
    class Call(val userId: Int, val input: JSONObject)

    /** HTTP routes by "METHOD /path"; a key ending in "/" serves every path under it. */
    val routes = mutableMapOf<String, (RecordedRequest) -> MockResponse>(
        "POST /login" to ::login,
    )

    /** RPC handlers (queries and mutations alike) by path; add one to answer another path. */
    val handlers = mutableMapOf<String, (Call) -> Any?>(
        "others.initialize" to { call -> obj("user" to shown(user(call.userId)), "regionalReadProtocol" to 0, "version" to "1.0.0-stub") },
        "communities.sync" to ::sync,
        "communities.join" to ::joinOffered,
    )

    // The server's parts, each registering its routes and handlers.
    val files = StubFiles(this)
    val access = StubAccess(this)
    val messages = StubMessages(this)
    val updates = StubUpdates(this)
    val voice = StubVoice(this)
    val threads = StubThreads(this)
    val userData = StubUserData(this)
    val accounts = StubAccounts(this)
    val notifications = StubNotifications(this)
    val admin = StubCommunities(this)
    val roles = StubRoles(this)
    val calls = StubCalls(this)
    val friends = StubFriends(this)

    init {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath ?: "/"
                if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true) && path == "/")
                    return MockResponse().withWebSocketUpgrade(Connection())
                val key = "${request.method} $path"
                val route = routes[key] ?: routes.entries.firstOrNull { it.key.endsWith("/") && key.startsWith(it.key) }?.value
                    ?: return json(404, obj("message" to "Not found"))
                return try {
                    synchronized(lock) { route(request) }
                } catch (failure: Exception) {
                    json(500, obj("message" to (failure.message ?: "Server error")))
                }
            }
        }
    }

    /** Starts serving and returns the origin, e.g. "http://127.0.0.1:41234". */
    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    fun close() {
        connections.forEach { it.socket.close(1001, "Server closing") }
        server.shutdown()
    }

    /** Runs the handler at path as userId would call it: how a test acts as another user. */
    fun call(userId: Int, path: String, input: JSONObject = JSONObject()): Any? {
        val handler = handlers[path] ?: fail("NOT_FOUND", "No procedure at $path")
        return synchronized(lock) { handler(Call(userId, input)) }
    }

    /** The user a token names, or null for an unknown one. */
    fun tokenUser(token: String): Int? = tokens[token]

    /** Ends a session: its token is refused from now on (an open socket stays until it reconnects). */
    fun revoke(token: String) { tokens.remove(token) }

    /** Drops userId's sockets: closed with code, or with no code told to reconnect (the client then drops it). */
    fun drop(userId: Int, code: Int? = null) {
        for (connection in connections.filter { it.userId == userId })
            if (code == null) connection.send(obj("method" to "reconnect")) else connection.socket.close(code, "Dropped")
    }

    /** Pushes data to the subscribers of path: those of userId, or everyone connected when userId is null. */
    internal fun publish(userId: Int?, path: String, data: Any?) {
        for (connection in connections) {
            val caller = connection.userId ?: continue
            if (userId != null && caller != userId) continue
            connection.subscriptions.forEach { (id, subscribed) ->
                if (subscribed == path) connection.send(obj("id" to id, "result" to obj("type" to "data", "data" to data)))
            }
        }
    }

    // --- HTTP

    private fun login(request: RecordedRequest): MockResponse {
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrElse { JSONObject() }
        val identity = body.s("identity")
        val password = body.s("password")
        if (identity.isEmpty() || password.isEmpty())
            return json(400, obj("message" to "Identity and password are required"))
        val user = users.find { it.s("username") == identity }
        if (user == null || user.s("password") != password)
            return json(401, obj("message" to "Wrong username or password"))
        val code = body.s("invite")
        if (code.isNotEmpty()) {
            val invite = invites.find { it.s("code") == code && it.optLong("expiresAt", Long.MAX_VALUE) > System.currentTimeMillis() }
                ?: return json(400, obj("message" to "Invite not found"))
            communities.find { it.id() == invite.id("communityId") }?.let { join(it, user.id()) }
            if (invite.has("inviterId")) friends.redeem(invite, user.id())
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id()
        return json(200, obj("token" to token))
    }

    // --- RPC handlers

    private fun sync(call: Call): JSONObject {
        val mine = communities.filter { call.userId in it.ids("memberIds") }
        val communityIds = mine.map { it.id() }.toSet()
        val direct = channels.filter { it.optBoolean("isDm") && call.userId in it.ids("memberIds") }
        val visible = (mine + direct).flatMap { it.ids("memberIds") }.toSet() + call.userId
        val shownChannels = channels.filter { !it.optBoolean("isDm") && it.id("communityId") in communityIds } + direct
        // The directory: discoverable communities the caller hasn't joined come along with isMember false.
        val offered = communities.filter { it.optBoolean("isDiscoverable") && it.id() !in communityIds }
        return obj(
            "communities" to JSONArray(mine.map { copy(it).put("isMember", true) } + offered.map { copy(it).put("isMember", false) }),
            "categories" to JSONArray(categories.filter { it.id("communityId") in communityIds }),
            "channels" to JSONArray(shownChannels),
            "users" to JSONArray(users.filter { it.id() in visible }.map(::shown)),
            "roles" to JSONArray(access.roles),
            "channelPermissions" to access.effective(call.userId, shownChannels.map { it.id() }),
            "unread" to JSONObject(messages.unread[call.userId].orEmpty().mapKeys { "${it.key}" }),
        )
    }

    /** Joins a community the directory offers; any other needs an invite. */
    private fun joinOffered(call: Call): JSONObject {
        val community = communities.find { it.id() == call.input.id("communityId") && it.optBoolean("isDiscoverable") }
            ?: fail("NOT_FOUND", "Community not found")
        join(community, call.userId)
        return copy(community).put("isMember", true)
    }

    // --- state helpers

    fun user(id: Int): JSONObject = users.find { it.id() == id } ?: fail("NOT_FOUND", "User not found")

    /** A user row as sent out: everything but the password. */
    fun shown(user: JSONObject): JSONObject = copy(user).apply { remove("password") }

    fun join(community: JSONObject, userId: Int) {
        if (userId !in community.ids("memberIds"))
            community.put("memberIds", (community.optJSONArray("memberIds") ?: JSONArray()).put(userId))
    }

    // --- WebSocket

    /** One client socket: the user its token named, and its subscriptions (id → path). */
    private inner class Connection : WebSocketListener() {
        lateinit var socket: WebSocket
        @Volatile var userId: Int? = null
        val subscriptions = ConcurrentHashMap<Int, String>()

        // Written under the lock: a reply holds live rows that a test's call may be changing.
        fun send(frame: JSONObject) { socket.send(synchronized(lock) { frame.toString() }) }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            connections += this
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            when (text) {
                "PING" -> webSocket.send("PONG")
                "PONG" -> Unit
                else -> when (val frame = runCatching { JSONTokener(text).nextValue() }.getOrNull()) {
                    is JSONArray -> rows(frame).forEach(::receive)
                    is JSONObject -> receive(frame)
                    else -> send(errorFrame(null, "BAD_REQUEST", "Malformed frame"))
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            connections -= this
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { connections -= this }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { connections -= this }

        private fun receive(frame: JSONObject) {
            val id = if (frame.has("id")) frame.id() else null
            val method = frame.s("method")
            if (method == "connectionParams") {
                val token = frame.optJSONObject("data")?.s("token").orEmpty()
                userId = tokens[token]
                // An error with no id fails the client's whole connection (Rpc reports code 4003).
                if (userId == null) send(errorFrame(null, "UNAUTHORIZED", "Session expired"))
                return
            }
            val caller = userId ?: return send(errorFrame(id, "UNAUTHORIZED", "Session expired"))
            val params = frame.optJSONObject("params") ?: JSONObject()
            when (method) {
                "query", "mutation" -> {
                    val path = params.s("path")
                    val reply = try {
                        val result = call(caller, path, params.optJSONObject("input") ?: JSONObject())
                        obj("id" to id, "result" to obj("type" to "data", "data" to result))
                    } catch (failure: StubFailure) {
                        errorFrame(id, failure.code, failure.message.orEmpty())
                    } catch (failure: JSONException) {
                        errorFrame(id, "BAD_REQUEST", failure.message ?: "Bad input")
                    } catch (failure: Exception) {
                        errorFrame(id, "INTERNAL_SERVER_ERROR", failure.message ?: "Server error")
                    }
                    send(reply)
                }
                "subscription" -> {
                    if (id == null) return send(errorFrame(null, "BAD_REQUEST", "A subscription needs an id"))
                    subscriptions[id] = params.s("path")
                    send(obj("id" to id, "result" to obj("type" to "started")))
                }
                "subscription.stop" -> {
                    if (id != null) subscriptions.remove(id)
                    send(obj("id" to id, "result" to obj("type" to "stopped")))
                }
                else -> send(errorFrame(id, "BAD_REQUEST", "Unknown method $method"))
            }
        }
    }
}

// --- JSON helpers beside the app's own (Json.kt)

internal fun copy(row: JSONObject): JSONObject = JSONObject(row.toString())

internal fun JSONObject.ids(key: String): List<Int> = optJSONArray(key).let { a -> if (a == null) emptyList() else (0 until a.length()).map { a.optInt(it) } }

/** An error frame; without an id it belongs to no request. */
private fun errorFrame(id: Int?, code: String, message: String): JSONObject =
    obj("error" to obj("message" to message, "data" to obj("code" to code))).apply { if (id != null) put("id", id) }

internal fun json(status: Int, body: JSONObject): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())
