/*
 * Holds integer counts keyed by string, plus a list of error records.
 */
package ch.forwardslash.android.data

data class WorkspaceDomainHealth(
    val counts: Map<String, Int>,
    val errors: List<WorkspaceDomainHealthError>
)
