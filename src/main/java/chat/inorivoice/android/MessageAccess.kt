/*
 * Enumerates four access states: unknown, allowed, and two denial kinds.
 */
package chat.inorivoice.android

enum class MessageAccess { UNKNOWN, ALLOWED, ACCOUNT_DENIED, CHANNEL_DENIED }
