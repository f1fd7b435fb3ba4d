/*
 * Decides what to keep from an incoming hosted-web link and which path to save for restoring,
 * leaving URL checks and normalization to HostedWebPolicy.
 */
@file:JvmName("HostedAppLinkDeliveryKt")

package ch.forwardslash.android.auth

/**
 * Decide which App Link to keep: a credential-family link is dropped once its proof was
 * handled, unless it arrived in a new Intent.
 */
fun hostedAppLinkDelivery(
    policy: HostedWebPolicy,
    raw: String?,
    proofHandled: Boolean,
    newIntent: Boolean = false,
): HostedAppLinkDelivery {
    val appLink = policy.appLinkUrl(raw)
    val credentialFamilyUrl = policy.isCredentialFamilyUrl(raw)
    // Example: a credential-family link whose proof was handled is dropped when newIntent is
    // false, but it is kept when newIntent is true.
    val link = if (credentialFamilyUrl && proofHandled && !newIntent) null else appLink
    return HostedAppLinkDelivery(
        link,
        proofHandled || credentialFamilyUrl,
        credentialFamilyUrl,
    )
}

/** Path to save for restoring: the current page for a website, otherwise the pending path. */
fun hostedSavedPath(policy: HostedWebPolicy, website: Boolean, currentUrl: String?, pendingPath: String?): String? {
    if (website) return policy.restorablePath(currentUrl)
    // The pending path is joined to the policy origin, so restorablePath receives a full URL.
    return pendingPath?.let { policy.restorablePath(policy.origin + it) }
}
