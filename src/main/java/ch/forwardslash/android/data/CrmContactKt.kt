/*
 * Turns a contact-list API response into a page of contacts or a failure message. Checks run in
 * order: success, body, data object, items array, each entry, then the cursor. The first problem
 * returns Failed, so one bad entry discards the whole page. Strict type checks on raw values come
 * before the lenient optional() reads, which then map blank strings to null.
 */
@file:JvmName("CrmContactKt")

package ch.forwardslash.android.data

import org.json.JSONObject

// Only real, non-blank string values count; null and other types give null.
private fun JSONObject.optional(key: String): String? = (opt(key) as? String)?.takeIf { it.isNotBlank() }

fun parseContactPage(response: ApiResponse): ContactPageResult {
    // The server's own message is preferred, and the generic text is used only when it gives none.
    if (!response.isSuccess) {
        return ContactPageResult.Failed(
            response.message ?: "Contacts could not be loaded. Try again.",
        )
    }
    val body = response.body ?: return ContactPageResult.Failed(
        "The contact list response was incomplete. Try again.",
    )
    val data = body.optJSONObject("data") ?: return ContactPageResult.Failed(
        "The contact list response was incomplete. Try again.",
    )
    val itemsValue = data.optJSONArray("items") ?: return ContactPageResult.Failed(
        "The contact list response was incomplete. Try again.",
    )
    val contacts = ArrayList<CrmContact>(itemsValue.length())
    for (index in 0 until itemsValue.length()) {
        val entry = itemsValue.optJSONObject(index)
            ?: return ContactPageResult.Failed("The CRM returned a contact that could not be displayed.")
        // The id must be a non-blank string, so a numeric id such as 42 fails here instead of
        // being converted.
        val id = entry.opt("id") as? String
        if (id.isNullOrBlank()) {
            return ContactPageResult.Failed("The CRM returned a contact that could not be displayed.")
        }
        val stringKeys = listOf(
            "name",
            "title",
            "status",
            "companyId",
            "companyName",
        )
        val optionalStringKeys = listOf(
            "firstName",
            "lastName",
        )
        // These five keys must be present, though JSON null is allowed; a missing key or a number
        // rejects the entry.
        val requiredStringsAreValid = stringKeys.all { key ->
            entry.has(key) && (entry.isNull(key) || entry.opt(key) is String)
        }
        // First and last name may be absent entirely, but if present must be null or a string.
        val optionalStringsAreValid = optionalStringKeys.all { key ->
            !entry.has(key) || entry.isNull(key) || entry.opt(key) is String
        }
        if (!requiredStringsAreValid || !optionalStringsAreValid) {
            return ContactPageResult.Failed("The CRM returned a contact that could not be displayed.")
        }
        // Each flag must be a real JSON boolean, so a missing key or the string "true" fails the
        // page.
        val hasEmail = entry.opt("hasEmail") as? Boolean
            ?: return ContactPageResult.Failed("The CRM returned a contact that could not be displayed.")
        val hasPhone = entry.opt("hasPhone") as? Boolean
            ?: return ContactPageResult.Failed("The CRM returned a contact that could not be displayed.")
        val hasMobile = entry.opt("hasMobile") as? Boolean
            ?: return ContactPageResult.Failed("The CRM returned a contact that could not be displayed.")
        contacts.add(
            CrmContact(
                id = id,
                name = entry.optional("name"),
                title = entry.optional("title"),
                status = entry.optional("status"),
                companyId = entry.optional("companyId"),
                companyName = entry.optional("companyName"),
                hasEmail = hasEmail,
                hasPhone = hasPhone,
                hasMobile = hasMobile,
                firstName = entry.optional("firstName"),
                lastName = entry.optional("lastName"),
            )
        )
    }
    // The cursor is checked only after all items parse, and its key must exist even when its value
    // is null.
    if (!data.has("nextCursor")) {
        return ContactPageResult.Failed("The contact list response was incomplete. Try again.")
    }
    val rawCursor = data.opt("nextCursor")
    // opt returns JSONObject.NULL for an explicit null, so both null forms pass and any non-string
    // fails.
    if (rawCursor != null && rawCursor != JSONObject.NULL && rawCursor !is String) {
        return ContactPageResult.Failed("The contact list response was incomplete. Try again.")
    }
    // A blank cursor becomes null, the same as an explicit null.
    val nextCursor = (rawCursor as? String)?.takeIf { it.isNotBlank() }
    return ContactPageResult.Ready(ContactPage(contacts, nextCursor))
}
