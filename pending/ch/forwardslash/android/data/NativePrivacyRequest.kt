/*
 * Describes one privacy request by id, type, status, optional reason, and string timestamps.
 */
package ch.forwardslash.android.data

internal data class NativePrivacyRequest(
    val id: String,
    val type: String,
    val status: String,
    val reason: String?,
    val createdAt: String,
    val completedAt: String?,
)
