package ch.forwardslash.android.auth

/**
 * Result of handling a hosted-web App Link: the link to open, if any, whether proof was
 * handled, and whether the Intent data should be consumed.
 */
data class HostedAppLinkDelivery(val link: String?, val proofHandled: Boolean, val consumeIntentData: Boolean)
