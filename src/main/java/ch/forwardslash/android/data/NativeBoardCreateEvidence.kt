/*
 * Bundles a create command with its source and read values as one record.
 */
package ch.forwardslash.android.data

data class NativeBoardCreateEvidence(
	val command: NativeBoardCreateCommand,
	val source: NativeBoardCreateSource,
	val read: NativeBoardCreateRead,
)
