/*
 * Immutable assignee record with a required id, name and email.
 */
package ch.forwardslash.android.data

data class InboxAssignee(
    val id: String,
    val name: String,
    val email: String,
)
