/*
 * Holds a CRM export job's state, optional download link with expiry times, and nullable progress
 * counts.
 */
package ch.forwardslash.android.data

data class CrmExportStatus(
    val state: String,
    val downloadUrl: String?,
    val downloadExpiresAt: String? = null,
    val expiresAt: String? = null,
    val rowCount: Int? = null,
    val processed: Int? = null,
    val total: Int? = null,
)
