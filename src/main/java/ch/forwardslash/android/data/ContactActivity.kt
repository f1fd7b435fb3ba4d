/*
 * Holds one contact activity; only id and type are always present.
 */
package ch.forwardslash.android.data

data class ContactActivity(
    val id: String,
    val type: String,
    val direction: String?,
    val summary: String?,
    val occurredAt: String?,
)
