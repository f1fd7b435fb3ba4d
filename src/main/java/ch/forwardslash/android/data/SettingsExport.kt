/*
 * Holds one settings export request; its expiry and size may be absent.
 */
package ch.forwardslash.android.data

data class SettingsExport(
    val id: String,
    val status: String,
    val expiresAt: String?,
    val sizeBytes: Long?,
    val emailedTo: String,
    val createdAt: String,
)
