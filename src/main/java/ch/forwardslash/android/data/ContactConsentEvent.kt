/*
 * Holds one consent record, where only the evidence may be null.
 */
package ch.forwardslash.android.data

data class ContactConsentEvent(
    val id: String,
    val basis: String,
    val source: String,
    val evidence: String?,
    val createdAt: String,
)
