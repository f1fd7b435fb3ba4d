/*
 * Holds one CRM company record, mostly optional fields, and derives display text from them: a
 * fallback name, a name-present flag and a channel label.
 */
package ch.forwardslash.android.data

data class CrmCompany(
    val id: String,
    val name: String?,
    val domain: String?,
    val status: String?,
    val ownerName: String?,
    val url: String? = null,
    val description: String? = null,
    val statusId: String? = null,
    val lastActivityAt: String? = null,
    val hasEmail: Boolean? = null,
    val hasPhone: Boolean? = null,
) {
    val displayName: String get() = name?.ifBlank { null } ?: "(no name)"
    val hasName: Boolean get() = !name.isNullOrBlank()
    /**
     * Only flags that are exactly true count: both give "Email · Phone", and neither gives null.
     */
    val channels: String? get() = listOfNotNull(
        "Email".takeIf { hasEmail == true },
        "Phone".takeIf { hasPhone == true },
    ).joinToString(" · ").ifBlank { null }
}
