/*
 * Holds one sign-in session; countryCode and lastSeenAt may be null.
 */
package ch.forwardslash.android.data

data class AuthSessionActivity(
    val id: String,
    val device: String,
    val browser: String,
    val operatingSystem: String,
    val countryCode: String?,
    val status: String,
    val current: Boolean,
    val createdAt: String,
    val lastSeenAt: String?,
)
