/*
 * Describes a workspace domain and its verification state. snapshot keeps selected fields and
 * sorts uses by id, so the order of uses in the source never affects it.
 */
package ch.forwardslash.android.data

data class WorkspaceDomain(
    val id: String,
    val domain: String,
    val txtToken: String?,
    val status: String,
    val lastCheckedAt: String?,
    val lastError: String?,
    val verifiedAt: String?,
    val updatedAt: String,
    val subscriptionItem: String?,
    val uses: List<WorkspaceDomainUse>,
) {
    fun snapshot() =
        WorkspaceDomainSnapshot(
            id,
            domain,
            status,
            updatedAt,
            subscriptionItem,
            uses.sortedBy { it.id },
        )
}
