/*
 * Models every state the hosted sign-in UI can be in as a closed set, so a `when` over
 * HostedScreen must cover each case. Website means the page itself is shown, and every other case
 * carries what its native screen needs: an address, an MFA challenge, an account title or a
 * message.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.auth.DeviceMfa

internal sealed interface HostedScreen {
    /** Nothing native to render; the website is shown. */
    data object Website : HostedScreen

    /** Sign-in is starting. */
    data object Starting : HostedScreen

    /** The welcome card, with an optional [message] and an optional typed [problem]. */
    data class Welcome(
        val message: String? = null,
        /** A typed [HostedProblem]; `null` carries the [message] only. */
        val problem: HostedProblem? = null,
    ) : HostedScreen

    /** Email sent — check your inbox here, in-app. */
    data class CheckEmail(
        val email: String,
        val isNew: Boolean,
        val sent: Boolean,
        val resent: Boolean = false,
        val message: String? = null,
    ) : HostedScreen

    /** Two-factor prompt for [challenge], with the device's MFA option if there is one. */
    data class Mfa(
        val challenge: String,
        val device: DeviceMfa?,
        val message: String? = null,
    ) : HostedScreen

    /**
     * Shows an account screen headed by [title].
     */
    data class Account(val title: String) : HostedScreen

    /** The terminal screen, showing [message]. */
    data class Offline(val message: String) : HostedScreen
}
