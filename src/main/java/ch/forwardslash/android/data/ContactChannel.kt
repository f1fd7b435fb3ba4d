/*
 * Holds one contact channel value, its primary flag and optional type and status.
 */
package ch.forwardslash.android.data

data class ContactChannel(
    val id: String,
    val value: String,
    val type: String?,
    val isPrimary: Boolean,
    val status: String?,
)
