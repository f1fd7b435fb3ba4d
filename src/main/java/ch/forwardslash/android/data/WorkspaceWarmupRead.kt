/*
 * Pairs a domain name with its warmup state, which may be null.
 */
package ch.forwardslash.android.data

data class WorkspaceWarmupRead(
    val domain: String,
    val warmup: WorkspaceWarmup?,
)
