/*
 * Holds one domain entry for a page with its status, optional record fields, last error and
 * timestamps.
 */
package ch.forwardslash.android.data

data class NativePageDomain(
    val id: String,
    val pageId: String,
    val domain: String,
    val status: String,
    val recordType: String?,
    val recordName: String?,
    val recordValue: String?,
    val lastError: String?,
    val verifiedAt: String?,
    val updatedAt: String
)
