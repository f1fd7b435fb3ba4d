/*
 * Records a delete request, whether it was acknowledged, and the epoch it belongs to.
 */
package ch.forwardslash.android.data

data class NativeBoardAttachmentReadNeed(
    val command: NativeBoardAttachmentDelete,
    val acknowledged: Boolean,
    val epoch: Long,
)
