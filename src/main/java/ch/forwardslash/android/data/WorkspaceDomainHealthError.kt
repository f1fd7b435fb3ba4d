/*
 * One error record: identifier strings, an optional lastError, and its DNS entries.
 */
package ch.forwardslash.android.data

data class WorkspaceDomainHealthError(
    val domainId: String,
    val domain: String,
    val use: String,
    val lastError: String?,
    val dns: List<WorkspaceDomainDns>
)
