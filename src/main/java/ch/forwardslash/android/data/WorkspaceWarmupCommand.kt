/*
 * Carries a warmup action on a domain with its baseline snapshots, an optional reason and an
 * attempt value.
 */
package ch.forwardslash.android.data

data class WorkspaceWarmupCommand(
    val action: String,
    val domain: String,
    val domainBaseline: WorkspaceDomainSnapshot,
    val warmupBaseline: WorkspaceWarmupSnapshot?,
    val reason: String?,
    val attempt: String,
)
