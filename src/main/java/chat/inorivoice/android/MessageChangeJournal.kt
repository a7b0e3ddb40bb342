/*
 * Tracks message edits and deletions made while reads are in flight, so rows fetched from an older
 * snapshot can be patched afterward. A caller brackets a read with begin and end and passes the
 * returned revision to reconcile, while record logs each change keyed by message id.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class MessageChangeJournal {
    private data class Change(
        val revision: Long,
        val channel: Int,
        val row: JSONObject?
    )

    private var ticket = 0L
    var revision: Long = 0
        private set
    private val changes = LinkedHashMap<Int, Change>()
    private val reads = LinkedHashMap<Long, Long>()

    fun begin(): Pair<Long, Long> {
        val read = ++ticket to revision
        reads[read.first] = read.second
        return read
    }

    fun end(read: Pair<Long, Long>) {
        reads.remove(read.first)
        // Changes at or below the oldest open read's start revision are already visible to every
        // remaining reader; with no read open, all of them are dropped.
        val oldest = reads.values.minOrNull() ?: revision
        changes.entries.removeAll { it.value.revision <= oldest }
    }

    fun record(channel: Int, id: Int, row: JSONObject?) {
        revision += 1
        // With no open read nothing can be stale, so only the revision advances; otherwise the row
        // is copied by reparsing, and a later change to the same id replaces the earlier one.
        if (reads.isEmpty()) return
        changes[id] = Change(revision, channel, row?.let { JSONObject(it.toString()) })
    }

    fun reconcile(
        channel: Int,
        parent: Int?,
        since: Long,
        rows: List<JSONObject>,
        includeNew: Boolean = true
    ): List<JSONObject> {
        val output = LinkedHashMap<Int, JSONObject>()
        rows.forEach { output[it.id()] = it }
        changes.filter { it.value.channel == channel && it.value.revision > since }
            .forEach { (id, change) ->
                val row = change.row
                if (row == null) {
                    output.remove(id)
                    return@forEach
                }
                if (row.optInt("parentMessageId") != (parent ?: 0)) return@forEach
                if (!includeNew && !output.containsKey(id)) return@forEach
                output[id] = row
            }
        return output.values.sortedWith(compareBy({ it.optLong("createdAt") }, { it.id() }))
    }

    fun clear() {
        changes.clear()
        reads.clear()
        revision += 1
    }
}
