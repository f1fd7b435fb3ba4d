/*
 * Describes one write by id, family, optional page, phase and keyed flag.
 */
package ch.forwardslash.android.data

data class NativePageWriteSummary(
    val id: String,
    val family: String,
    val pageId: String?,
    val phase: String,
    val keyed: Boolean,
)
