/*
 * Holds one provider-sourced person suggestion and derives its display label and whether it can be
 * accepted.
 */
package ch.forwardslash.android.data

data class ProviderPotentialContact(
    val id: String,
    val name: String?,
    val title: String?,
    val company: String?,
    val email: String?,
    val phone: String?,
    val domain: String?,
    val territory: String?,
    val provider: String,
    val retrievedAt: String,
    val permittedUse: String?,
    val emailState: String,
    val phoneState: String,
    val privacyState: String,
    val privacyReason: String?,
    val disposition: String,
    val freshness: String,
    val contactId: String?
) {
    /**
     * Takes the first non-blank of name, email and phone, else a fixed label; a blank name with an
     * email set shows the email.
     */
    val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: email?.takeIf { it.isNotBlank() } ?: phone?.takeIf { it.isNotBlank() } ?: "Suggested person"

    /**
     * Requires an unlinked suggestion under privacy review, no blocked channel, and at least one
     * available email or phone.
     */
    val canAccept: Boolean get() =
        disposition == "suggested" &&
            contactId == null &&
            privacyState == "review_required" &&
            emailState != "blocked" &&
            phoneState != "blocked" &&
            (emailState == "available" || phoneState == "available")

}
