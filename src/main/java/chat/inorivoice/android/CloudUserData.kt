/*
 * Keeps a per-account queue of unsent drafts in SharedPreferences, merges server snapshots into
 * local state, and pushes queued drafts through rpc. Conflicts are marked as blocked instead of
 * being sent. bind(scope) loads that account's queue and disables syncing. apply(data) enables it,
 * and only then does queue record edits. flush, savePreference and resolve share pending,
 * revisions and snapshot under one mutex, and each returns early when the bound account changes
 * during an rpc call.
 */
package chat.inorivoice.android

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// Offline-first cloud drafts and server-backed preferences.

class CloudUserData(context: Context, private val rpc: Rpc) {
    /**
     * Starts false and goes back to false on every account switch in bind. Only apply sets it
     * true; queue, flush and savePreference do nothing while it is false.
     */
    var enabled: Boolean = false
        private set
    private val storage = context.getSharedPreferences("cloud-drafts", Context.MODE_PRIVATE)
    private var account = ""
    /**
     * Maps a "channel:parent" key to a queued draft that carries expectedRevision and blocked.
     * Every change is mirrored to storage under the current account.
     */
    private var pending = JSONObject()
    /**
     * Holds the highest server revision seen per draft key. It lives in memory only and is cleared
     * on each account switch.
     */
    private val revisions = mutableMapOf<String, Int>()
    /**
     * Only the suspend methods take this lock. queue, apply and the other plain methods change the
     * same state without it.
     */
    private val gate = Mutex()
    var snapshot: JSONObject = JSONObject()
        private set

    /**
     * Binding the same scope again is a no-op, so existing state survives. A stored value that
     * fails to parse falls back to an empty queue.
     */
    fun bind(scope: String) {
        if (account == scope) {
            return
        }
        account = scope
        enabled = false
        revisions.clear()
        snapshot = JSONObject()
        pending = runCatching { JSONObject(storage.getString(scope, "{}")!!) }
            .getOrDefault(JSONObject())
    }

    /**
     * Skipped while no account is bound, which also covers bind("").
     */
    private fun persist() {
        if (account.isNotEmpty()) {
            storage.edit().putString(account, pending.toString()).apply()
        }
    }

    /**
     * For example, channel 5 with parent 0 gives "5:0", and 0 is hasPending's default parent.
     */
    private fun key(channel: Int, parent: Int): String = "$channel:$parent"

    fun hasPending(channel: Int, parent: Int = 0): Boolean =
        pending.has(key(channel, parent))

    /**
     * Checks the queued draft first, then the snapshot row. On a match it queues empty content,
     * which acts as a clear. Blocked drafts are left alone.
     */
    fun clearIfMatches(channel: Int, parent: Int, html: String) {
        val draft = pending.optJSONObject(key(channel, parent))
            ?: snapshot.rows("drafts").firstOrNull {
                it.id("channelId") == channel && it.id("parentMessageId") == parent
            }
        if (draft?.s("content") == html && !draft.optBoolean("blocked")) {
            queue(channel, parent, "", "")
        }
    }

    fun queue(channel: Int, parent: Int, html: String, title: String) {
        if (!enabled || channel <= 0) {
            return
        }
        val draftKey = key(channel, parent)
        val previous = pending.optJSONObject(draftKey)
        // An edit identical to the one already queued writes nothing.
        if (previous?.s("content") == html && previous.s("title") == title) {
            return
        }
        val existing = snapshot.rows("drafts").firstOrNull {
            it.id("channelId") == channel && it.id("parentMessageId") == parent
        }
        // With nothing queued, text equal to the server copy in the snapshot needs no upload.
        if (previous == null && existing?.s("content") == html &&
            existing.s("title") == title
        ) {
            return
        }
        // Re-edits keep the first entry's expectedRevision, so they still target the same server
        // base. New entries use the last seen revision, or 0.
        val revision = if (previous != null) {
            previous.optInt("expectedRevision")
        } else {
            revisions[draftKey] ?: 0
        }
        // Carrying the flag forward keeps a conflicted draft out of flush until it is resolved.
        val blocked = if (previous != null) {
            previous.optBoolean("blocked")
        } else {
            false
        }
        pending.put(
            draftKey,
            obj(
                "channelId" to channel,
                "parentMessageId" to parent,
                "content" to html,
                "title" to title,
                "expectedRevision" to revision,
                "blocked" to blocked,
            ),
        )
        persist()
    }

    /**
     * Returns the server drafts whose revision is at least the known one and that have no queued
     * local edit. Unknown keys start at -1, so they always count. For example, with a known
     * revision of 3, an incoming 3 is returned again, but an incoming 2 is skipped.
     */
    fun apply(data: JSONObject): List<JSONObject> {
        val unseen = mutableListOf<JSONObject>()
        for (draft in data.rows("drafts")) {
            val draftKey = key(draft.id("channelId"), draft.id("parentMessageId"))
            val current = revisions[draftKey] ?: -1
            if (current <= draft.optInt("revision")) {
                revisions[draftKey] = draft.optInt("revision")
                if (!pending.has(draftKey)) {
                    unseen += draft
                }
            }
        }
        // A row already in the snapshot replaces the incoming row only when its revision is
        // higher. For example, a snapshot row at revision 4 beats an incoming row at 3.
        val drafts = data.rows("drafts").associateBy {
            key(it.id("channelId"), it.id("parentMessageId"))
        }.toMutableMap()
        for (draft in snapshot.rows("drafts")) {
            val draftKey = key(draft.id("channelId"), draft.id("parentMessageId"))
            if ((drafts[draftKey]?.optInt("revision") ?: -1) < draft.optInt("revision")) {
                drafts[draftKey] = draft
            }
        }
        // Preferences merge the same way, matched by their "key" field.
        val preferences = data.rows("preferences").associateBy { it.s("key") }.toMutableMap()
        for (preference in snapshot.rows("preferences")) {
            if ((preferences[preference.s("key")]?.optInt("revision") ?: -1) <
                preference.optInt("revision")
            ) {
                preferences[preference.s("key")] = preference
            }
        }
        // Built from a copy of data, so later snapshot.put calls in flush and resolve do not alter
        // the caller's object.
        snapshot = JSONObject(data.toString())
            .put("drafts", JSONArray(drafts.values.toList()))
            .put("preferences", JSONArray(preferences.values.toList()))
        enabled = true
        return unseen
    }

    fun conflicts(): List<JSONObject> =
        pending.keys().asSequence()
            .mapNotNull { pending.optJSONObject(it) }
            .filter { it.optBoolean("blocked") }
            .toList()

    /**
     * Unlike conflicts, this includes blocked entries.
     */
    fun pendingDrafts(): List<JSONObject> =
        pending.keys().asSequence()
            .mapNotNull { pending.optJSONObject(it) }
            .toList()

    /**
     * If queue returned early, an existing entry still gets blocked. If no entry exists, nothing
     * is stored.
     */
    fun preserveConflict(channel: Int, parent: Int, html: String, title: String) {
        queue(channel, parent, html, title)
        pending.optJSONObject(key(channel, parent))?.put("blocked", true)
        persist()
    }

    suspend fun flush() {
        gate.withLock {
            if (!enabled) {
                return
            }
            val scope = account
            // The keys are copied first because the loop removes entries.
            for (draftKey in pending.keys().asSequence().toList()) {
                // Stop once the account changed while a save was in flight.
                if (scope != account) {
                    return
                }
                val draft = pending.optJSONObject(draftKey) ?: continue
                if (draft.optBoolean("blocked")) {
                    continue
                }
                try {
                    val payload = JSONObject(draft.toString()).apply { remove("blocked") }
                    val saved = jo(rpc.mutate("userData.saveDraft", payload))
                    if (scope != account) {
                        return
                    }
                    val queuedRevision = revisions[draftKey] ?: 0
                    // Guards against apply having seen a newer server revision while the save was
                    // in flight. For example, a known revision of 7 and a saved revision of 6
                    // block the draft instead of accepting the older result.
                    if (queuedRevision > saved.optInt("revision")) {
                        pending.optJSONObject(draftKey)?.put("blocked", true)
                        persist()
                        continue
                    }
                    revisions[draftKey] = saved.optInt("revision")
                    snapshot.put(
                        "drafts",
                        JSONArray(
                            snapshot.rows("drafts").filterNot {
                                key(it.id("channelId"), it.id("parentMessageId")) == draftKey
                            } + saved,
                        ),
                    )
                    // queue puts a new object for every change, so the same reference means no
                    // edit arrived during the save. Otherwise the newer edit stays queued, rebased
                    // onto the saved revision.
                    if (pending.optJSONObject(draftKey) === draft) {
                        pending.remove(draftKey)
                    } else {
                        pending.optJSONObject(draftKey)
                            ?.put("expectedRevision", saved.optInt("revision"))
                    }
                    persist()
                } catch (failure: RpcFailure) {
                    if (scope != account) {
                        return
                    }
                    // Any other failure propagates and ends the loop, and the remaining drafts
                    // stay queued for the next flush.
                    if (failure.code !in listOf("CONFLICT", "FORBIDDEN")) {
                        throw failure
                    }
                    pending.optJSONObject(draftKey)?.put("blocked", true)
                    persist()
                }
            }
        }
    }

    /**
     * Reads the server state only to get the current revision, using 0 for a new key. The snapshot
     * is not updated.
     */
    suspend fun savePreference(key: String, value: Any?) {
        gate.withLock {
            if (!enabled) {
                return
            }
            val scope = account
            val current = jo(rpc.query("userData.get"))
            if (scope != account) {
                return
            }
            val previous = current.rows("preferences").firstOrNull { it.s("key") == key }
            rpc.mutate(
                "userData.savePreference",
                obj("key" to key, "value" to value, "expectedRevision" to (previous?.optInt("revision") ?: 0)),
            )
        }
    }

    /**
     * Returns null whenever the account or the queued entry changed during the query, so a newer
     * edit is never overwritten.
     */
    suspend fun resolve(channel: Int, parent: Int, keepLocal: Boolean): JSONObject? {
        gate.withLock {
            val scope = account
            val draftKey = key(channel, parent)
            val local = pending.optJSONObject(draftKey)
            val current = jo(rpc.query("userData.get"))
            if (scope != account || pending.optJSONObject(draftKey) != local) {
                return null
            }
            val serverDraft = current.rows("drafts").firstOrNull {
                it.id("channelId") == channel && it.id("parentMessageId") == parent
            }
            // Discarding the local draft adopts the server data, drops the queue entry and returns
            // the server draft, which may be null.
            if (!keepLocal) {
                apply(current)
                pending.remove(draftKey)
                persist()
                return serverDraft
            }
            val currentLocal = local ?: return serverDraft
            val payload = JSONObject(currentLocal.toString()).apply {
                remove("blocked")
                // Targets the server's current revision so the kept local text replaces it.
                put("expectedRevision", serverDraft?.optInt("revision") ?: 0)
            }
            val saved = jo(rpc.mutate("userData.saveDraft", payload))
            if (scope != account) {
                return null
            }
            val queuedRevision = revisions[draftKey] ?: 0
            // Same stale-result check as in flush.
            if (queuedRevision > saved.optInt("revision")) {
                pending.optJSONObject(draftKey)?.put("blocked", true)
                persist()
                return null
            }
            revisions[draftKey] = saved.optInt("revision")
            snapshot.put(
                "drafts",
                JSONArray(
                    snapshot.rows("drafts").filterNot {
                        key(it.id("channelId"), it.id("parentMessageId")) == draftKey
                    } + saved,
                ),
            )
            // If an edit arrived during the save, that edit stays queued, rebased onto the saved
            // revision, and the method returns null.
            if (pending.optJSONObject(draftKey) == currentLocal) {
                pending.remove(draftKey)
                persist()
                return saved
            }
            pending.optJSONObject(draftKey)?.put("expectedRevision", saved.optInt("revision"))
            persist()
            return null
        }
    }
}
