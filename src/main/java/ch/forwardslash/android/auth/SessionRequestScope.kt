package ch.forwardslash.android.auth

/** The gate generation a request was started in. */
data class SessionRequestScope(val generation: Long)
