/*
 * Gathers the hosted sign-in text in one object. Fixed strings are constants, and messages that
 * embed an email, a provider label, a minute count or a new-account flag are built by small
 * functions.
 */
package ch.forwardslash.android.auth

/** Every user-facing string of the hosted sign-in flow. */
object HostedAuthCopy {
    const val TITLE = "Welcome"
    const val SUBTITLE = "Enter your email to sign in, or create an account."
    /**
     * The button text is built from the label of the given HostedProvider.
     */
    fun provider(provider: HostedProvider): String = "Continue with ${provider.label}"
    const val OR_EMAIL = "or use email"
    const val EMAIL = "Email"
    const val EMAIL_PLACEHOLDER = "you@portal.example"
    const val EMAIL_REQUIRED = "Enter your email address."
    const val PASSWORD = "Password"
    const val PASSWORD_REQUIRED = "Enter your password."
    const val SHOW = "Show"
    const val HIDE = "Hide"
    const val FORGOT_PASSWORD = "Forgot password?"
    const val SUBMIT = "Continue"
    const val LEGAL = "By continuing, you agree to the Terms and Privacy policy."
    const val TERMS = "Terms"
    const val PRIVACY = "Privacy policy"
    const val BAD_REQUEST = "Enter your email address and password."
    const val INVALID = "That password isn’t right. Try again, or reset your password."
    /**
     * The email is embedded exactly as passed in, with no trimming or escaping.
     */
    fun accountNotFound(email: String) =
        "We couldn’t find an account for $email. Check the spelling, or create an account."
    /**
     * RATE_LIMITED and ACCOUNT_LOCKED open the same way, but only the lock message points to
     * resetting the password, and ACCOUNT_LOCKED is the version that gives no wait time.
     */
    const val RATE_LIMITED = "Too many attempts. Wait a while before trying again."
    const val ACCOUNT_LOCKED = "Too many attempts. Wait a few minutes, or reset your password."
    /**
     * Only exactly 1 takes the singular: 1 gives "1 minute", while 0 or 5 give "0 minutes" and "5
     * minutes".
     */
    fun accountLockedFor(minutes: Int) =
        "Too many attempts. Try again in $minutes ${if (minutes == 1) "minute" else "minutes"}, or reset your password."
    const val WEAK_PASSWORD = "Choose a password of at least 8 characters."
    /**
     * Tells the user that the given email's account has no password sign-in.
     */
    fun passwordNotSet(email: String) =
        "$email signs in with a link or a connected account, not a password."
    const val REGISTRATION_UNAVAILABLE =
        "New accounts can’t be created here. Ask your workspace owner for an invitation."
    const val SIGNING_IN = "Signing you in…"
    const val CONNECTION_FAILED =
        "We couldn’t reach portal.example. Check your connection and try again."
    const val SERVER = "We couldn’t sign you in just now. Try again in a moment."
    /**
     * The two notes differ in scope: this one covers signing in, and the next covers connecting
     * services.
     */
    const val GOOGLE_NOTE =
        "Google sign-in doesn’t work inside the app yet. Use email, or open portal.example in your browser to continue with Google."
    const val GOOGLE_CONNECT_NOTE =
        "Google connections aren’t available inside the app yet. " +
            "Connect Gmail, Google Calendar or Google Drive from portal.example in a browser."
    const val CREATE_ACCOUNT = "Create account"
    const val SUBMIT_BUSY = "One moment…"
    const val SEND_SIGN_IN_LINK = "Email me a sign-in link"
    const val EMAIL_UNAVAILABLE = "We couldn’t send the email right now. Try again in a few minutes."
    const val BACK = "Back"
    const val CHECK_TITLE = "Check your email"
    /**
     * isNew picks the confirmation wording and otherwise the sign-in wording, and both end with
     * the email and no period.
     */
    fun checkBody(email: String, isNew: Boolean) =
        if (isNew) "We've sent a confirmation link to $email"
        else "We've sent a sign-in link to $email"
    /**
     * The 30-minute figure is fixed text and is not taken from any value in code.
     */
    const val CHECK_HINT = "Click the link to finish — it expires in 30 minutes."
    const val SEND_NEW_LINK = "Send a new link"
    const val LINK_RESENT = "A new link is on its way."
    const val DEVICE_TITLE = "Approve on your phone"
    const val DEVICE_SUBTITLE = "Open Portal on your phone and tap the matching number:"
    const val DEVICE_DENIED = "Sign-in was denied on your phone."
    const val DEVICE_WAITING = "Waiting for approval on your device…"
    const val MFA_TITLE = "Two-factor code"
    const val MFA_SUBTITLE =
        "Enter the 6-digit code from your authenticator app, or a recovery code."
    /**
     * The placeholder shows the six-digit format that MFA_SUBTITLE asks for.
     */
    const val MFA_PLACEHOLDER = "123456"
    const val MFA_BUSY = "Verifying…"
    const val MFA_EXPIRED = "This sign-in step expired. Start again."
    const val MFA_INVALID = "That code isn’t right. Check it and try again."
    const val MFA_ADOPTION_UNSETTLED =
        "We couldn’t confirm sign-in. Force stop this app in Android Settings, then reopen it."
    const val MFA_SUBMIT = "Verify"
    const val USE_TOTP = "Use authenticator code instead"
}
