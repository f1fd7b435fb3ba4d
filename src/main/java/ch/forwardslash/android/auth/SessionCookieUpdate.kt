package ch.forwardslash.android.auth

/**
 * Interprets `Set-Cookie` headers for the `em_session` cookie. A clearing header's
 * `Max-Age=0` (or a past `Expires`) means *delete the stored session*, so it must not be
 * mistaken for one to save.
 */
sealed interface SessionCookieUpdate {
    /** Persist this token. */
    data class Save(val cookie: String) : SessionCookieUpdate

    /** Delete the stored session. */
    data object Clear : SessionCookieUpdate

    /** No usable decision in the provided headers. */
    data object Keep : SessionCookieUpdate
}
