/*
 * Holds workspace, actor, board and task identity fields, with board and task creation instants,
 * as one value.
 */
package ch.forwardslash.android.data

import java.time.Instant

data class NativeBoardComposerSource(
	val workspaceId: String,
	val actorId: String,
	val boardId: String,
	val publicId: String,
	val boardCreatedAt: Instant,
	val seq: Int,
	val taskCreatedAt: Instant,
)
