/*
 * Records the baseline text seen for a read ticket on one surface.
 */
package ch.forwardslash.android.data

data class NativePageKindReadProof(
    val ticket: NativePageRead,
    val surface: Long,
    val baseline: String,
)
