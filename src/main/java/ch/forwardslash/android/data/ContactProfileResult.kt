/*
 * Result of parsing a contact profile: either the profile or a user-facing failure message.
 */
package ch.forwardslash.android.data

sealed interface ContactProfileResult {
    data class Ready(val profile: ContactProfile) : ContactProfileResult
    data class Failed(val message: String) : ContactProfileResult
}
