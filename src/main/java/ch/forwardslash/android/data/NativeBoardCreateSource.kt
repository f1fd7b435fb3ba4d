/*
 * Collects workspace, actor, index rows, an optional next string and optional task detail.
 */
package ch.forwardslash.android.data

data class NativeBoardCreateSource(
    val workspaceId: String,
    val actorId: String,
    val rows: List<NativeBoardIndexRow>,
    val next: String?,
    val detail: NativeBoardTaskSnapshot? = null,
)
