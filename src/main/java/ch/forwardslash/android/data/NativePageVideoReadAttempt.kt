/*
 * A read ticket and surface, paired with the previous read's proof or null.
 */
package ch.forwardslash.android.data

data class NativePageVideoReadAttempt(
    val ticket: NativePageRead,
    val surface: Long,
    val previous: NativePageVideoReadProof?,
)
