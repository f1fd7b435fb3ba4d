/*
 * Immutable result of a member addition: added and rejected counts, the added members, and a
 * version number.
 */
package ch.forwardslash.android.data

data class ListMemberAddition(
    val added: Int,
    val rejected: Int,
    val additions: List<AddedListMember>,
    val version: Int,
)
