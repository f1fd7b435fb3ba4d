/*
 * Bundles a command with the snapshot actually observed and its read.
 */
package ch.forwardslash.android.data

internal data class NativeBoardUploadEvidence(
    val command: NativeBoardUploadCommand,
    val actual: NativeBoardAttachmentsSnapshot,
    val read: NativeBoardUploadRead
)
