/*
 * Holds one contact opportunity; value and status may be null, and fields maps string keys to
 * strings.
 */
package ch.forwardslash.android.data

data class ContactOpportunity(
    val id: String,
    val name: String,
    val value: String?,
    val status: String?,
    val fields: Map<String, String>,
)
