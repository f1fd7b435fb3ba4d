/*
 * Records the ticket and surface a read used, along with its baseline string.
 */
package ch.forwardslash.android.data

data class NativePageVideoReadProof(
    val ticket: NativePageRead,
    val surface: Long,
    val baseline: String,
)
