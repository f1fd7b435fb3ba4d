/*
 * One possible duplicate: its contact id and optional names.
 */
package ch.forwardslash.android.data

data class ContactDuplicateSuggestion(
    val id: String,
    val name: String?,
    val companyName: String?,
)
