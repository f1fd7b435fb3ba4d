/*
 * Same fields as WorkspaceWarmup minus sentToday; built by WorkspaceWarmup.snapshot and used as a
 * command's optional baseline.
 */
package ch.forwardslash.android.data

data class WorkspaceWarmupSnapshot(
    val domain: String,
    val status: String,
    val currentDay: Int,
    val dailyCap: Int,
    val timezone: String,
    val pausedReason: String?,
    val capResetAt: String,
    val upcoming: List<Int>,
)
