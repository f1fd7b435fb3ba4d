/*
 * Holds a delivery's state string, attempts against maxAttempts, and nullable lastError and runAt
 * values.
 */
package ch.forwardslash.android.data

data class PageSubmissionDelivery(
    val state: String,
    val attempts: Int,
    val maxAttempts: Int,
    val lastError: String?,
    val runAt: String?
)
