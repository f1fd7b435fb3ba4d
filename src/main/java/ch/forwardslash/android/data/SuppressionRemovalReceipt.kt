/*
 * Holds the receipt of a suppression removal, and every field is a required string.
 */
package ch.forwardslash.android.data

data class SuppressionRemovalReceipt(
    val email: String,
    val impact: String,
    val verification: String,
    val restoreExpiresAt: String,
)
