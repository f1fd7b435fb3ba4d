/*
 * Carries workspace, actor and payload strings for one create command.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardCreateCommand(
	val workspaceId: String,
	val actorId: String,
	val payload: String,
	val id: String = UUID.randomUUID().toString(),
)
