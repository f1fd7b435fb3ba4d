/*
 * One use entry, where lastError and verifiedAt may be null but updatedAt is always required.
 */
package ch.forwardslash.android.data

data class WorkspaceDomainUse(
    val id: String,
    val domainId: String,
    val use: String,
    val status: String,
    val dns: List<WorkspaceDomainDns>,
    val lastError: String?,
    val verifiedAt: String?,
    val updatedAt: String
)
