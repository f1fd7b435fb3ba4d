/*
 * Describes a share by id and permission; email, expiry and revocation are nullable strings.
 */
package ch.forwardslash.android.data

data class NativeBoardShare(
    val id: String,
    val email: String?,
    val permission: String,
    val expiresAt: String?,
    val revokedAt: String?,
)
