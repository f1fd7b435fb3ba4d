/*
 * Records one privacy request for a contact, with every field a non-null string.
 */
package ch.forwardslash.android.data

data class ContactPrivacyRequest(
    val id: String,
    val type: String,
    val status: String,
    val createdAt: String,
)
