/*
 * Holds one requested domain action, with an optional baseline snapshot, rate and key.
 */
package ch.forwardslash.android.data

data class WorkspaceDomainCommand(
    val action: String,
    val domain: String,
    val domainId: String?,
    val use: String?,
    val baseline: WorkspaceDomainSnapshot?,
    val rate: WorkspaceDomainRate?,
    val key: String,
)
