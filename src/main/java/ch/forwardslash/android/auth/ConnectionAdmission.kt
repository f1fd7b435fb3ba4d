package ch.forwardslash.android.auth

/** Outcome of checking a saved connection and taking ownership of it. */
internal enum class ConnectionAdmission {
    /** Verification passed and ownership was taken. */
    ADMITTED,

    /** The credentials were not rejected, but the check should be retried. */
    RETRY,

    /** The saved credentials were rejected; sign in again. */
    SIGN_IN,

    /** Ownership could not be transferred. */
    SUPERSEDED,
}
