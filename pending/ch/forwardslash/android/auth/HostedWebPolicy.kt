/*
 * Holds the portal origins and two pure launch decisions. safeNextPath vets a server-supplied
 * redirect path. hostedStartupNavigation picks the first screen by combining a policy's app-link
 * helpers with the pending, linked and restored paths.
 */
package ch.forwardslash.android.auth

const val GOOGLE_SIGN_IN_IN_APP = false

/// Origins of the hosted portal.
val HOSTED_ORIGINS: Set<String> = setOf("https://dev.portal.example", "https://portal.example")

/// A portal `next` that is safe to navigate to, or null. Only a single-slash,
/// host-free path is accepted; anything else (absolute URL, protocol-relative,
/// authority-shaped) would navigate off the portal host, so it is refused here.
fun safeNextPath(next: String?): String? {
    if (next.isNullOrEmpty() || next[0] != '/') return null
    // `//host` and `/\host` are authority-shaped; `\` is how some parsers
    // normalise it into a scheme-relative host.
    if (next.length > 1 && (next[1] == '/' || next[1] == '\\')) return null
    // Spaces, control characters, DEL and any backslash anywhere are refused, so "/a b" gives
    // null.
    if (next.any { it.code <= 0x20 || it.code == 0x7F || it == '\\' }) return null
    // A bare "/" and anything over 2048 characters give null, while "/dashboard" comes back
    // unchanged.
    return if (next.length <= 2048 && next != "/") next else null
}

/// Where to go at launch: an app link that is not a chat path opens as it is;
/// otherwise start from the pending or linked business path, or the restored one.
fun hostedStartupNavigation(
    policy: HostedWebPolicy,
    initialLink: String?,
    pendingBusiness: String?,
    restoredPath: String?,
): HostedStartupNavigation {
    // The pending path is prefixed with the policy origin before the chat-path check. If it is
    // absent, or that check yields null, the initial link is tried instead.
    val businessPath = pendingBusiness?.let { policy.chatAppLinkPath(policy.origin + it) }
        ?: policy.chatAppLinkPath(initialLink)
    // Account is chosen only for an app link that has no chat path; chat links go on to Fresh with
    // their business path.
    val accountUrl = policy.appLinkUrl(initialLink)?.takeIf { policy.chatAppLinkPath(it) == null }
    if (accountUrl != null) {
        return HostedStartupNavigation.Account(accountUrl, businessPath)
    }
    // The restored path is used only when no business path was found.
    return HostedStartupNavigation.Fresh(policy.startUrl(businessPath ?: restoredPath), businessPath)
}
