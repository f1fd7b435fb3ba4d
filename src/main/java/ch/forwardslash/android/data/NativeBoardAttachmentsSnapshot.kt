/*
 * Pairs a task snapshot with its attachment list, which may be null as well as empty.
 */
package ch.forwardslash.android.data

data class NativeBoardAttachmentsSnapshot(
    val source: NativeBoardTaskSnapshot,
    val files: List<NativeBoardAttachment>?,
)
