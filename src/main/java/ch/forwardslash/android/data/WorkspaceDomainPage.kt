/*
 * Immutable value of three strings; data class equality compares all three.
 */
package ch.forwardslash.android.data

data class WorkspaceDomainPage(
    val id: String,
    val title: String,
    val status: String
)
