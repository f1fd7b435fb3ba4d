/*
 * Immutable record with a nullable subscriptionItem and a list of WorkspaceDomainUse entries.
 */
package ch.forwardslash.android.data

data class WorkspaceDomainSnapshot(
    val id: String,
    val domain: String,
    val status: String,
    val updatedAt: String,
    val subscriptionItem: String?,
    val uses: List<WorkspaceDomainUse>
)
