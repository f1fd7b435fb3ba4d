/*
 * Records what a write under a lease and epoch produced, with pageIds defaulting to empty and
 * partial to false.
 */
package ch.forwardslash.android.data

data class NativePageWriteEvidence(
    val leaseId: String,
    val epoch: Long,
    val original: NativePageOriginal?,
    val document: String?,
    val unavailable: Boolean,
    val replaced: Boolean,
    val pageIds: List<String> = emptyList(),
    val partial: Boolean = false
)
