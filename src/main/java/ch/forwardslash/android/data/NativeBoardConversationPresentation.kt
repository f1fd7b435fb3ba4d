/*
 * Pairs generation and access values with an instance string drawn fresh per value.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardConversationPresentation(
	val generation: Long,
	val access: Long,
	// Identity distinguishes capture attempts.
	val instance: String = UUID.randomUUID().toString(),
)
