/*
 * Guards voice work with a counter and a mutex. Callers take ticket() before starting and run
 * engine steps through use, and a later invalidate makes every older ticket fail its check.
 */
package chat.inorivoice.android

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Session tickets for the voice engine. ticket() is the current one: work asked for now belongs to
 * it, and a join runs under the ticket it was admitted with. invalidate() (leave, reconnect) starts
 * a new ticket, so everything still holding an older one stops at its next check.
 */
class VoiceLifecycle {
    private val value = AtomicLong()
    // The serialized permit: one engine block at a time, in call order.
    private val permit = Mutex()

    fun ticket(): Long = value.get()

    /** Not suspend: native callbacks ask it too. */
    fun current(ticket: Long): Boolean = ticket == value.get()

    fun check(ticket: Long) {
        if (!current(ticket)) throw CancellationException("Voice session changed")
    }

    /**
     * Returns the new ticket. For example, a join holding 3 has check(3) throw once a leave moves
     * the value to 4.
     */
    fun invalidate(): Long = value.incrementAndGet()

    // The ticket is checked once the permit is held, so blocks queued behind a leave are dropped.
    suspend fun <T> use(ticket: Long, block: suspend () -> T): T = permit.withLock {
        check(ticket)
        // The block runs while the mutex is held, and that mutex is not reentrant, so calling use
        // again from inside a block waits forever.
        block()
    }
}
