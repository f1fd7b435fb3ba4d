/*
 * Job status snapshot in which attempts, completion time and failed component count may each be
 * null.
 */
package ch.forwardslash.android.data

data class MailboxJob(
    val id: String,
    val status: String,
    val attempts: Long?,
    val completedAt: String?,
    val failedComponents: Long?,
)
