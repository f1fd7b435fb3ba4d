/*
 * A successful save: the new contact id and any possible duplicates.
 */
package ch.forwardslash.android.data

data class ContactCreateReceipt(
    val id: String,
    val possibleDuplicates: List<ContactDuplicateSuggestion>,
)
