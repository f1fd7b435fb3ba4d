/*
 * Ties a create command to an epoch and a receipt that may be null.
 */
package ch.forwardslash.android.data

data class NativeBoardCreateNeed(
	val command: NativeBoardCreateCommand,
	val receipt: NativeBoardCreateReceipt?,
	val epoch: Long,
)
