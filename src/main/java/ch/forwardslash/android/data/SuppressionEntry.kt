/*
 * Holds one suppression register entry, where only processedAt may be null.
 */
package ch.forwardslash.android.data

data class SuppressionEntry(
    val id: String,
    val state: String,
    val email: String,
    val source: String,
    val receivedAt: String,
    val processedAt: String?,
    val reason: String,
)
