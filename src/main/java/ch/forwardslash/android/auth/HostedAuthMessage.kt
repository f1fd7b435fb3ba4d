package ch.forwardslash.android.auth

/**
 * The messages the page posts to the app.
 */
sealed interface HostedAuthMessage {
    /** Signals that the page is ready, with the page's location. */
    data class Ready(val href: String?) : HostedAuthMessage

    /** A reply to one of our [HostedAuthRequest]s. */
    data class Result(val result: HostedAuthResult) : HostedAuthMessage
}
