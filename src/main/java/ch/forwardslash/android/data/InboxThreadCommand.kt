/*
 * Holds a thread id, a payload and a key as one immutable value.
 */
package ch.forwardslash.android.data

data class InboxThreadCommand(val threadId: String, val payload: String, val key: String)
