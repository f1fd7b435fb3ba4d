/*
 * Immutable grant record tying a list and optional campaign to a dial session, with string
 * timestamps and a version.
 */
package ch.forwardslash.android.data

data class GuestDialerGrant(
    val id: String,
    val name: String?,
    val state: String,
    val configuredState: String,
    val list: GuestDialerRef,
    val campaign: GuestDialerRef?,
    val dialSessionId: String,
    val expiresAt: String,
    val lastAccessAt: String?,
    val createdAt: String,
    val version: Long,
)
