/*
 * Wraps HostedWebHost.openAppLink as a function value; a null URL is passed on unchanged.
 */
package ch.forwardslash.android.ui

/** Forwards a link to [HostedWebHost.openAppLink]. */
internal class OpenAppLinkFunction(private val receiver: HostedWebHost) : (String?) -> Unit {
    override fun invoke(url: String?) {
        receiver.openAppLink(url)
    }
}
