/*
 * Pairs a read epoch with an optional delete need, where null means no need.
 */
package ch.forwardslash.android.data

data class NativeBoardAttachmentRead(
    val epoch: Long,
    val need: NativeBoardAttachmentReadNeed?,
)
