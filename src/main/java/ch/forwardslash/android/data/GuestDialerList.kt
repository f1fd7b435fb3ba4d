/*
 * Immutable list record with an optional name, an entity string and a version.
 */
package ch.forwardslash.android.data

data class GuestDialerList(
    val id: String,
    val name: String?,
    val entity: String,
    val version: Long,
)
