/*
 * These are the two launch destinations hostedStartupNavigation builds. Account keeps an app-link
 * URL unchanged, and Fresh holds a start URL. Both carry the resolved business path, which may be
 * null.
 */
package ch.forwardslash.android.auth

sealed interface HostedStartupNavigation {
    val businessPath: String?

    /// A launch app link that is not a chat path: open it as it is.
    data class Account(val url: String, override val businessPath: String?) : HostedStartupNavigation

    /// A fresh launch at the start URL for the business path, or for the
    /// restored path when there is none.
    data class Fresh(val url: String, override val businessPath: String?) : HostedStartupNavigation
}
