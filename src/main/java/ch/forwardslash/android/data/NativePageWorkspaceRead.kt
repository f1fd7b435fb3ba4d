/*
 * Holds the outcome of one workspace page read, where page, original and document are null when
 * absent and the trailing fields default to null or false.
 */
package ch.forwardslash.android.data

data class NativePageWorkspaceRead(
    val ticket: NativePageRead,
    val authority: NativeWorkspaceAuthority,
    val page: ApiResponse?,
    val original: NativePageOriginal?,
    val document: PageDocumentCandidate?,
    val unavailable: Boolean,
    val completed: String? = null,
    val evidence: NativePageWriteEvidence? = null,
    val documentUnavailable: Boolean = false
)
