/*
 * Pairs a read ticket and surface number with any earlier proof.
 */
package ch.forwardslash.android.data

data class NativePageKindReadAttempt(
    val ticket: NativePageRead,
    val surface: Long,
    val previous: NativePageKindReadProof?,
)
