/*
 * Bundles a page presentation with two Long values and an optional requirement string.
 */
package ch.forwardslash.android.data

data class NativePageRead(
    val presentation: NativePagePresentation,
    val epoch: Long,
    val access: Long,
    val requirement: String?,
)
