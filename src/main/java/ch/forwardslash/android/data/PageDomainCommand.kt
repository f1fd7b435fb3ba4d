/*
 * Holds one page domain assignment command and turns it into a flat JSON object string whose keys
 * match the property names.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

/**
 * Command for a page domain assignment. The previous* fields hold the page's
 * state before the command; they are written as JSON null when absent.
 */
data class PageDomainCommand(
    val action: String,
    val pageId: String,
    val domain: String,
    val previousDomain: String?,
    val previousUpdatedAt: String?,
    val key: String
) {
    /**
     * JSONObject.put with a Kotlin null would remove the key, so JSONObject.NULL keeps both
     * previous keys present in every output.
     */
    fun toJson(): String =
        JSONObject()
            .put("action", action)
            .put("pageId", pageId)
            .put("domain", domain)
            .put("previousDomain", previousDomain ?: JSONObject.NULL)
            .put("previousUpdatedAt", previousUpdatedAt ?: JSONObject.NULL)
            .put("key", key)
            .toString()
}
