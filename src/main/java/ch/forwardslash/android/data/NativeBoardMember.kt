/*
 * Describes a member by id and required email; the name may be null.
 */
package ch.forwardslash.android.data

data class NativeBoardMember(
    val id: String,
    val name: String?,
    val email: String,
)
