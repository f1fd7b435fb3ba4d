/*
 * Immutable value that holds guest dialer grants, lists and campaigns together with the
 * concurrentSessions and sessionHours numbers.
 */
package ch.forwardslash.android.data

data class GuestDialerAccess(
    val grants: List<GuestDialerGrant>,
    val lists: List<GuestDialerList>,
    val campaigns: List<GuestDialerCampaign>,
    val concurrentSessions: Long,
    val sessionHours: Long,
)
