/*
 * Turns the API response to a contact save into a receipt or a failure message. It checks the
 * status, the data object, the contact id and the possibleDuplicates array in that order. Any
 * malformed piece returns Failed at once, so Ready always carries a fully validated duplicate
 * list.
 */
package ch.forwardslash.android.data

internal fun parseContactCreate(response: ApiResponse): ContactCreateResult {
    val incompleteCreatedResponse = "The contact may have been saved, but its duplicate-check response was incomplete. Retry safely."

    // A non-success status reports the server message when there is one, and a generic message
    // otherwise.
    if (!response.isSuccess) {
        return ContactCreateResult.Failed(response.message ?: "The contact could not be saved. Try again.")
    }

    val data = response.body?.optJSONObject("data") ?: return ContactCreateResult.Failed(
        "The contact may have been saved, but its response was incomplete. Retry safely."
    )
    val contact = data.optJSONObject("contact")
    // Ids that are not strings, or are blank, count as missing.
    val contactId = (contact?.opt("id") as? String)?.takeIf { it.isNotBlank() }
        ?: return ContactCreateResult.Failed("The contact may have been saved, but its response was incomplete. Retry safely.")
    // A missing array fails, while an empty array gives no suggestions.
    val possibleDuplicates = data.optJSONArray("possibleDuplicates")
        ?: return ContactCreateResult.Failed(incompleteCreatedResponse)

    val duplicateSuggestions = ArrayList<ContactDuplicateSuggestion>().apply {
        for (index in 0 until possibleDuplicates.length()) {
            // One malformed entry fails the whole response rather than being skipped.
            val item = possibleDuplicates.optJSONObject(index)
                ?: return ContactCreateResult.Failed(incompleteCreatedResponse)
            val duplicateId = (item.opt("contact_id") as? String)?.takeIf { it.isNotBlank() }
                ?: return ContactCreateResult.Failed(incompleteCreatedResponse)
            // Present, non-null name fields must be strings.
            if (listOf("name", "company_name").any { field ->
                    item.has(field) && !item.isNull(field) && item.opt(field) !is String
                }) {
                return ContactCreateResult.Failed(incompleteCreatedResponse)
            }
            // JSON null is not a String, so both null and blank names become null.
            add(
                ContactDuplicateSuggestion(
                    id = duplicateId,
                    name = (item.opt("name") as? String)?.takeIf { it.isNotBlank() },
                    companyName = (item.opt("company_name") as? String)?.takeIf { it.isNotBlank() },
                )
            )
        }
    }

    return ContactCreateResult.Ready(
        ContactCreateReceipt(id = contactId, possibleDuplicates = duplicateSuggestions)
    )
}
