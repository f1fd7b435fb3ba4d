/*
 * Immutable email message record; every field, including sentAt, is a non-null String.
 */
package ch.forwardslash.android.data

data class InboxEmailMessage(
    val id: String,
    val from: String,
    val direction: String,
    val sentAt: String,
    val subject: String,
    val body: String,
)
