/*
 * Either holds an InboxPage or a failure message, so a when over it must handle both.
 */
package ch.forwardslash.android.data

sealed interface InboxPageResult {
    data class Ready(val page: InboxPage) : InboxPageResult
    data class Failed(val message: String) : InboxPageResult
}
