/*
 * An id with an optional name; grants use it for their lists and campaigns.
 */
package ch.forwardslash.android.data

data class GuestDialerRef(
    val id: String,
    val name: String?,
)
