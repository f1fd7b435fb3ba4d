/*
 * Bundles one report write action with its workspace, actor, query, baseline snapshot, optional
 * name, payload and key.
 */
package ch.forwardslash.android.data

data class ReportWriteCommand(
    val action: String,
    val workspaceId: String,
    val actorId: String,
    val query: NativeReportQuery,
    val baseline: NativeReportSnapshot,
    val name: String?,
    val payload: String,
    val key: String
)
