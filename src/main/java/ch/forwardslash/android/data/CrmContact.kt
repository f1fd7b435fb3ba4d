/*
 * Holds one CRM contact with required channel flags and optional name parts.
 */
package ch.forwardslash.android.data

data class CrmContact(
    val id: String,
    val name: String?,
    val title: String?,
    val status: String?,
    val companyId: String?,
    val companyName: String?,
    val hasEmail: Boolean,
    val hasPhone: Boolean,
    val hasMobile: Boolean,
    val firstName: String? = null,
    val lastName: String? = null,
) {
    /**
     * A null or blank name falls back to the id, e.g. "Contact 42".
     */
    val displayName: String get() = name?.ifBlank { null } ?: "Contact $id"
}
