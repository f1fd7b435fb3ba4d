/*
 * Pairs a NativeCallCommand and its actor with an integer status, an optional id, and an optional
 * detail or page.
 */
package ch.forwardslash.android.data

data class NativeCallEvidence(
    val command: NativeCallCommand,
    val actorId: String,
    val id: String?,
    val status: Int,
    val detail: NativeCallDetail? = null,
    val page: NativeCallPage? = null,
)
