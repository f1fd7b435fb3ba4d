/*
 * Immutable value for one chat attachment, with byte size and scan state.
 */
package ch.forwardslash.android.data

data class NativeTeamChatAttachment(
    val id: String,
    val name: String,
    val sizeBytes: Long,
    val scanState: String,
    val downloadable: Boolean
)
