/*
 * Bundles a grant with an optional link and optional summary counts.
 */
package ch.forwardslash.android.data

data class GuestDialerReceipt(
    val grant: GuestDialerGrant,
    val link: String?,
    val summary: GuestDialerSummary?,
)
