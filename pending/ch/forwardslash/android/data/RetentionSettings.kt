/*
 * Groups a workspace name with its rules, holds and runs as one immutable snapshot.
 */
package ch.forwardslash.android.data

data class RetentionSettings(
    val workspaceName: String,
    val rules: List<RetentionRule>,
    val holds: List<RetentionHold>,
    val runs: List<RetentionRun>,
)
