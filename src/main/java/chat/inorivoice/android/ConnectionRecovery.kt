/*
 * Reconnect backoff doubles from 1 s, capped at 30 s.
 */
package chat.inorivoice.android

fun retryDelayMillis(attempt: Int): Long =
    minOf(30_000L, 1_000L shl attempt.coerceIn(0, 5))
