/*
 * Immutable reference holding a required id and an optional, nullable name.
 */
package ch.forwardslash.android.data

data class NativeCallRef(
    val id: String,
    val name: String?,
)
