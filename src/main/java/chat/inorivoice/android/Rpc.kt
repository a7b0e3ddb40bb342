/*
 * A client for one server reached by HTTP and a single WebSocket. login and upload are plain HTTP
 * POSTs to the origin. connect opens the socket, sends the token as its first frame, then runs an
 * initialize query, or a handshake plus joinServer when the server answers NOT_FOUND, and returns
 * the server's capabilities. request and subscribe take ids from one counter and park a
 * CompletableDeferred in pending until dispatch resolves it from an incoming frame.
 * connectionGeneration, bumped by connect and close, makes callbacks from an older socket ignore
 * themselves, while fail and close drain every waiter when the link ends.
 */
package chat.inorivoice.android

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class Rpc(val origin: String = apiOrigin) {
    /**
     * One client serves both the HTTP calls and the WebSocket; pingInterval probes the open socket
     * every 15 seconds.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Replaced on each connect and nulled by close; listener callbacks compare against it so
     * frames from a superseded socket are dropped.
     */
    @Volatile private var socket: WebSocket? = null
    /**
     * Set true only in onOpen and false by fail or close; request and subscribe refuse to send
     * while it is false.
     */
    @Volatile var connected = false
        private set
    @Volatile private var deliberate = false
    /**
     * Entries leave through dispatch on a reply, through the caller's finally block, or all at
     * once in fail and close.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Any?>>()
    /**
     * Shares the id space with pending, so a "data" frame for an id reaches the callback before
     * any waiter.
     */
    private val subscriptions = ConcurrentHashMap<Int, (Any?) -> Unit>()
    private val next = AtomicInteger()
    /**
     * The lambdas call request directly rather than query or mutate, so this client's own traffic
     * does not pass back through tryQuery or notifyWrite.
     */
    private val regional = RegionalReadClient(
        { path, input -> request("query", path, input) },
        { path, input -> request("mutation", path, input) }
    )
    var token: String = ""
        private set
    var onDisconnect: (Int, String) -> Unit = { _, _ -> }
    /**
     * Each listener captures the value current when it was created and compares it on every
     * callback.
     */
    private val connectionGeneration = AtomicInteger()

    suspend fun login(identity: String, password: String, invite: String = ""): String =
        withContext(Dispatchers.IO) {
            // Identity is trimmed and lowercased, so " Foo@X " and "foo@x" send the same identity.
            val body = obj("identity" to identity.trim().lowercase(), "password" to password)
            if (invite.isNotBlank()) body.put("invite", invite)
            val request = Request.Builder()
                .url("$origin/login")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            http.newCall(request).execute().use { response ->
                val data = JSONObject(response.body?.string() ?: "{}")
                // Either an unsuccessful status or a blank token ends in error(), which throws
                // IllegalStateException instead of returning.
                if (!response.isSuccessful || data.s("token").isBlank())
                    error(data.s("message", data.s("error", "登录失败 / Login failed")))
                data.getString("token")
            }
        }

    suspend fun connect(value: String, locale: String): JSONObject {
        // Closing first bumps the generation and cancels the previous connection's waiters before
        // the new socket exists.
        close()
        val generation = connectionGeneration.incrementAndGet()
        token = value
        deliberate = false
        val ready = CompletableDeferred<Unit>()
        socket = http.newWebSocket(
            Request.Builder()
                .url(origin.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/?connectionParams=1")
                .build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // A socket that opens after a newer connect or a close is cancelled rather
                    // than marked connected.
                    if (generation != connectionGeneration.get()) {
                        webSocket.cancel()
                        return
                    }
                    connected = true
                    // ready completes only after the token frame is queued, so queries sent after
                    // ready.await() follow it on the socket.
                    webSocket.send(obj("method" to "connectionParams", "data" to obj("token" to value)).toString())
                    ready.complete(Unit)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (generation == connectionGeneration.get() && webSocket === socket) {
                        when (text) {
                            "PING" -> webSocket.send("PONG")
                            "PONG" -> Unit
                            else -> runCatching {
                                // A text frame may hold one object or an array of them, each
                                // dispatched in order; any parse or dispatch exception fails the
                                // whole connection with code -1.
                                val parsed = JSONTokener(text).nextValue()
                                if (parsed is JSONArray) parsed.rows().forEach(::dispatch)
                                else dispatch(jo(parsed))
                            }.onFailure { failure -> fail(-1, failure.message ?: "Protocol error") }
                        }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (generation == connectionGeneration.get() && webSocket === socket) {
                        // Wakes connect if it is still inside ready.await(); a later completion of
                        // an already completed deferred has no effect.
                        ready.completeExceptionally(t)
                        fail(-1, t.message ?: "Disconnected")
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    if (generation == connectionGeneration.get() && webSocket === socket) {
                        // Answers with the server's own close code, then fails every waiter with
                        // that code and reason.
                        webSocket.close(code, reason)
                        fail(code, reason)
                    }
                }
            }
        )
        try {
            // The ten seconds cover the socket opening and every initialize round trip together.
            return withTimeout(10_000) {
                ready.await()
                runCatching {
                    jo(query("others.initialize", obj("locale" to locale)))
                }.getOrElse { failure ->
                    if ((failure as? RpcFailure)?.code != "NOT_FOUND") throw failure
                    val handshake = jo(query("others.handshake"))
                    jo(query("others.joinServer",
                        obj("handshakeHash" to handshake.s("handshakeHash"), "locale" to locale)))
                }.also { capabilities ->
                    if (capabilities.optInt("regionalReadProtocol") == 1) {
                        regional.enable()
                    }
                }
            }
        } catch (failure: Exception) {
            // Closes only if no newer connect or close happened meanwhile, so a late failure
            // cannot tear down a newer connection.
            if (generation == connectionGeneration.get()) close()
            throw failure
        }
    }

    private fun dispatch(frame: JSONObject) {
        // Cancelling makes OkHttp call onFailure, which fails the waiters and reports the drop
        // unless close was called.
        if (frame.s("method") == "reconnect") {
            socket?.cancel()
            return
        }
        val id = frame.id()
        when {
            frame.has("error") -> {
                val message = frame.getJSONObject("error").s("message", "Request failed")
                // The waiter fails with RpcFailure so callers can branch on the server's code, as
                // connect does for NOT_FOUND.
                pending.remove(id)?.completeExceptionally(
                    RpcFailure(frame.getJSONObject("error").optJSONObject("data")?.s("code").orEmpty(), message))
                // An error frame without an id belongs to no request, so it takes down the whole
                // connection with code 4003.
                if (!frame.has("id")) fail(4003, message)
            }
            else -> {
                // Frames without a result object are ignored.
                val result = frame.optJSONObject("result") ?: return
                when (result.s("type")) {
                    "started" -> pending.remove(id)?.complete(null)
                    "stopped" -> subscriptions.remove(id)
                    "data" -> {
                        val payload = result.opt("data")
                        // Data for a subscription id goes to its callback and returns, so
                        // subscribe's waiter is left for the "started" reply.
                        subscriptions[id]?.let { it(payload); return }
                        pending.remove(id)?.complete(payload)
                    }
                }
            }
        }
    }

    private fun fail(code: Int, reason: String) {
        // Once disconnected with no waiters, a second onFailure or onClosing does nothing.
        if (!connected && pending.isEmpty()) return
        connected = false
        // close() sets deliberate, so an intentional logout is not reported as a disconnect. It is
        // read before the pending callers wake, since a failed connect() closes the client itself.
        val report = !deliberate
        // Waiters fail with a plain Exception rather than RpcFailure, so a dropped link differs by
        // type from a server error.
        pending.values.forEach { it.completeExceptionally(Exception(reason)) }
        pending.clear()
        subscriptions.clear()
        if (report) onDisconnect(code, reason)
    }

    private suspend fun request(method: String, path: String, input: JSONObject?): Any? {
        if (!connected) error("连接已断开 / Disconnected")
        val id = next.incrementAndGet()
        val task = CompletableDeferred<Any?>()
        pending[id] = task
        val params = obj("path" to path).also { if (input != null) it.put("input", input) }
        try {
            // A false send result or a null socket makes check throw IllegalStateException; the
            // finally still removes the waiter.
            check(socket?.send(obj("id" to id, "method" to method, "params" to params).toString()) == true)
            // On timeout the finally drops the waiter, so a late reply finds no entry and dispatch
            // ignores it.
            return withTimeout(25_000) { task.await() }
        } finally { pending.remove(id) }
    }

    suspend fun query(path: String, input: JSONObject? = null): Any? {
        // Regional reads are tried only while connected; a pair whose first is false falls back to
        // the socket.
        if (connected) {
            val handled = regional.tryQuery(path, input)
            if (handled.first) return handled.second
        }
        return request("query", path, input)
    }
    suspend fun mutate(path: String, input: JSONObject? = null): Any? {
        // Notified both before the mutation and after it ends, whether it succeeds or throws.
        regional.notifyWrite(path)
        try {
            return request("mutation", path, input)
        } finally {
            regional.notifyWrite(path)
        }
    }
    val businessReadNode: String get() = regional.activeNode

    suspend fun subscribeAll(
        paths: List<String>,
        handler: (String, Any?) -> Unit
    ): List<Int> = coroutineScope {
        val opened = mutableListOf<Int>()
        try {
            // The eight seconds bound the whole batch, whose subscribes run concurrently.
            withTimeout(8_000) {
                paths.map { path -> async { subscribe(path) { handler(path, it) }.also { opened += it } } }.awaitAll()
            }
        } catch (failure: Exception) {
            // A failed batch stops the paths that did open, as its caller gets no ids for them.
            opened.forEach(::unsubscribe)
            throw failure
        }
    }

    suspend fun subscribe(path: String, callback: (Any?) -> Unit): Int {
        if (!connected) error("连接已断开 / Disconnected")
        val id = next.incrementAndGet()
        val task = CompletableDeferred<Any?>()
        pending[id] = task
        // Registered before the frame is sent, so data arriving before or right after "started" is
        // not lost.
        subscriptions[id] = callback
        try {
            check(socket?.send(obj("id" to id, "method" to "subscription", "params" to obj("path" to path)).toString()) == true)
            // Waits only for the "started" reply, which dispatch completes with null.
            withTimeout(25_000) { task.await() }
            return id
        } catch (failure: Exception) {
            subscriptions.remove(id)
            throw failure
        } finally { pending.remove(id) }
    }

    fun unsubscribe(id: Int) {
        subscriptions.remove(id)
        // Cancelling the waiter makes a subscribe still waiting for "started" throw
        // CancellationException, which removes its callback.
        pending.remove(id)?.cancel()
        socket?.send(obj("id" to id, "method" to "subscription.stop").toString())
    }

    /**
     * Generation and deliberate change before the socket closes, so callbacks triggered by this
     * close are ignored and nothing is reported.
     */
    fun close() {
        regional.reset()
        connectionGeneration.incrementAndGet()
        deliberate = true
        connected = false
        val current = socket
        socket = null
        current?.close(1000, "logout")
        pending.values.forEach { it.cancel() }
        // Waiters are cancelled, not failed, so awaiting callers see CancellationException.
        pending.clear(); subscriptions.clear()
    }

    suspend fun upload(name: String, bytes: ByteArray): String = withContext(Dispatchers.IO) {
        // 26,214,400 bytes is 25 × 1024 × 1024, the 25 MB of the message.
        require(bytes.size <= 26_214_400) { "附件超过 25 MB" }
        val request = Request.Builder().url("$origin/upload")
            .header("x-token", token)
            .header("x-file-name", URLEncoder.encode(name, "UTF-8").replace("+", "%20"))
            .post(bytes.toRequestBody("application/octet-stream".toMediaType())).build()
        http.newCall(request).execute().use { response ->
            val data = JSONObject(response.body?.string() ?: "{}")
            if (!response.isSuccessful) error(data.s("error", "Upload failed"))
            data.getString("id")
        }
    }
}

/** The one API origin ("https://api.messenger.example"); the JVM property inori.origin points the app at another server. */
val apiOrigin: String get() = System.getProperty("inori.origin") ?: "https://api.messenger.example"

/** An RPC error that carries the server's error.data.code. */
class RpcFailure(val code: String, message: String) : Exception(message)
