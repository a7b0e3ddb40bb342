/*
 * Routes eligible read queries to a leased regional edge node over HTTPS, and otherwise tells the
 * caller to fall back to the primary. configure starts a background job that fetches up to eight
 * nodes through the injected query. It probes each node's /healthz in parallel, keeps the fastest,
 * and opens a lease through mutate. tryQuery posts reads with the lease ticket and returns true
 * only if the generation, edge and write revision are unchanged. Failures push retryAt forward,
 * while reset bumps generation so in-flight work drops its results.
 */
package chat.inorivoice.android

import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.json.JSONObject

/**
 * The default client caps every call at 1.2 seconds and refuses redirects, so health probes and
 * reads only ever reach the probed host.
 */
internal class RegionalReadClient(
	private val query: suspend (String, JSONObject?) -> Any?,
	private val mutate: suspend (String, JSONObject?) -> Any?,
	private val http: OkHttpClient = OkHttpClient.Builder().callTimeout(1_200, TimeUnit.MILLISECONDS).followRedirects(false).followSslRedirects(false).build(),
) {
	private data class Edge(val url: String, val name: String, val ticket: String, val expiresAt: Long)
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	@Volatile private var enabled = false
	/**
	 * Incremented by reset; async work compares a captured token with it after each suspension to
	 * discard stale results.
	 */
	@Volatile private var generation = 0L
	@Volatile private var edge: Edge? = null
	/**
	 * Wall-clock millisecond deadline before which configure and tryQuery do nothing; 0 means no
	 * backoff.
	 */
	@Volatile private var retryAt = 0L
	/**
	 * A System.nanoTime deadline, unlike the millisecond fields.
	 */
	@Volatile private var primaryUntil = 0L
	/**
	 * A write during a read makes that read's result unusable.
	 */
	@Volatile private var writeRevision = 0L
	/**
	 * Read and replaced only inside the synchronized methods.
	 */
	private var configuration: Job? = null
	// After a write, reads stay on the primary for half a second.
	@Synchronized fun notifyWrite(path: String? = null) { if (path != null && path.substringBefore('.') !in setOf("messages", "channels", "communities", "roles", "users", "userData", "notifications", "relationships", "", "threads", "emojis", "categories") && path != "others.updateSettings") return; writeRevision += 1; primaryUntil = System.nanoTime() + 500_000_000 }
	/**
	 * Empty when there is no lease, the lease has expired, or a backoff is pending.
	 */
	val activeNode: String get() = edge?.takeIf { it.expiresAt > System.currentTimeMillis() && retryAt <= System.currentTimeMillis() }?.name.orEmpty()
	/**
	 * Clearing enabled stops both configure and tryQuery until enable is called again.
	 */
	@Synchronized fun reset() { generation += 1; configuration?.cancel(); configuration = null; edge = null; retryAt = 0; enabled = false }
	@Synchronized fun enable() { enabled = true; configure() }
	/**
	 * Returns early while disabled, while a job is active, or during backoff. A lease is kept only
	 * if the node it returns has the candidate's url.
	 */
	@Synchronized
	fun configure() { if (!enabled || configuration?.isActive == true || retryAt > System.currentTimeMillis()) return; val token = generation; configuration = scope.launch { try { val nodes = rows(ja(query("regional.nodes", null))).take(8); if (token != generation) return@launch; val candidate = selectNode(nodes) ?: return@launch; if (token != generation) return@launch; val lease = jo(mutate("regional.open", obj("nodeId" to candidate.s("")))); if (token != generation) return@launch; if (lease.optJSONObject("node")?.s("url") != candidate.s("url")) return@launch; val ticket = lease.s("ticket")!!; require(ticket.matches(Regex("")))
		edge = Edge(candidate.s("url").trimEnd(*charArrayOf()), candidate.s("name"), ticket, lease.optLong("expiresAt"))
		// The finally block runs after catch, so a failed first lease gets 30 s and is then raised
		// to 60 s because edge is still null; a still-valid older edge keeps the 30 s.
		retryAt = 0 } catch (e: CancellationException) { throw e } catch (_: Exception) { if (token == generation) retryAt = System.currentTimeMillis() + 30_000 } finally { if (token == generation) { val leased = edge; if (leased == null || leased.expiresAt <= System.currentTimeMillis()) retryAt = System.currentTimeMillis() + 60_000 } } } }
	private suspend fun selectNode(nodes: List<JSONObject>): JSONObject? = coroutineScope {
		fun probe(node: JSONObject): Pair<JSONObject, Long>? = try {
			val uri = URI(node.s("url"))
			// Any URL other than a bare https origin throws, and the node counts as unreachable.
			require(uri.scheme == "https" && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null && uri.path in listOf("", "/"))
			val start = System.nanoTime()
			val healthRequest = Request.Builder().url(node.s("url").trimEnd(*charArrayOf()) + "/healthz").build()
			// Latency includes request building, and a non-2xx status counts as failure.
			http.newCall(healthRequest).execute().use { response -> if (response.isSuccessful) node to System.nanoTime() - start else null }
		} catch (_: Throwable) { null }
		// Probes run concurrently; the result is null when none succeeds.
		nodes.map { node -> async { probe(node) } }.awaitAll().filterNotNull().minByOrNull { it.second }?.first
	}
	suspend fun tryQuery(path: String, input: JSONObject?): Pair<Boolean, Any?> {
		// The revision is captured before any network work so a later write can be detected.
		if (!enabled || System.nanoTime() < primaryUntil) return false to null; val revision = writeRevision
		// Only these read paths are eligible for the edge.
		if (path !in setOf("messages.get", "messages.getThread", "messages.refreshWindow", "communities.sync", "", "relationships.get", "userData.get", "dms.groupState", "messages.getOne", "messages.getPinned", "messages.getMentionTargets", "threads.getState", "regional.businessState")) return false to null
		if (retryAt > System.currentTimeMillis()) return false to null
		// Without a usable lease, a background configure is triggered and the caller uses the
		// primary.
		val leased = edge ?: run { configure(); return false to null }
		if (leased.expiresAt <= System.currentTimeMillis()) { configure(); return false to null }
		val token = generation
		// Cancellation is rethrown; any other exception sets a 15 s backoff if the generation is
		// unchanged.
		return try {
			val value = withContext(Dispatchers.IO) {
				val requestBody = obj("ticket" to leased.ticket, "operation" to obj("path" to path, "input" to input)).toString().toRequestBody("application/json".toMediaType())
				http.newCall(Request.Builder().url("${leased.url}/read").post(requestBody).build()).execute().use { answer ->
					check(answer.isSuccessful)
					// The body is read in 16 KiB chunks and aborts once more than 8,388,608 bytes
					// are buffered.
					val source = answer.body?.source() ?: error("Missing regional snapshot"); val bytes = Buffer(); while (source.read(bytes, 16_384) >= 0L) check(bytes.size <= 8_388_608)
					val payload = JSONObject(bytes.readUtf8())
					check(payload.has("data")); payload.opt("data")
				}
			}
			// The result is dropped if reset ran, the edge changed, or a write happened meanwhile.
			if (token != generation || leased !== edge || revision != writeRevision) false to null else true to value
		} catch (e: CancellationException) { throw e } catch (_: Exception) { if (token == generation) retryAt = System.currentTimeMillis() + 15_000; false to null }
	}
}
