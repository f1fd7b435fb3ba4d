package ch.forwardslash.android.auth

/** The outcome of a sign-in attempt. */
sealed interface SignInOutcome {
    /** The user should check their email; [sent] tells whether a message was sent. */
    data class CheckEmail(val email: String, val isNew: Boolean, val sent: Boolean) : SignInOutcome

    /** An MFA challenge. [device] may be null. */
    data class Mfa(val challenge: String, val device: DeviceMfa?) : SignInOutcome

    /** MFA enrolment is required: enrol a device. */
    data class EnrolRequired(val challenge: String) : SignInOutcome

    /** A password account with no password set. */
    data class PasswordNotSet(val email: String) : SignInOutcome

    /** No account exists for the address. */
    data class AccountNotFound(val email: String) : SignInOutcome

    /** The sign-in was refused (a lockout or rate limit). */
    data class Refused(val message: String, val retryAfterSeconds: Int) : SignInOutcome

    /** Signed in outright. */
    data class SignedIn(val destination: String?) : SignInOutcome
}
