/*
 * Immutable campaign record where listId may be null and the other fields are required strings.
 */
package ch.forwardslash.android.data

data class GuestDialerCampaign(
    val id: String,
    val name: String,
    val listId: String?,
    val status: String,
)
