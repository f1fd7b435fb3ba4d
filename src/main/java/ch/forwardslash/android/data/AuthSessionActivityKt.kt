/*
 * Turns a sessions API response into an AuthSessionsResult. A failed response, a missing data
 * object or a missing sessions array each give Failed. Otherwise every array element is checked
 * and built into an AuthSessionActivity. The result is all-or-nothing: if any element is rejected,
 * the whole result becomes Failed.
 */
@file:JvmName("AuthSessionActivityKt")

package ch.forwardslash.android.data

import org.json.JSONObject

fun parseAuthSessions(response: ApiResponse): AuthSessionsResult {
    if (!response.isSuccess) return AuthSessionsResult.Failed(
        response.message ?: "Your sessions could not be loaded.")
    val data = response.body?.optJSONObject("data")
        ?: return AuthSessionsResult.Failed("The sessions response was incomplete.")
    val array = data.optJSONArray("sessions")
        ?: return AuthSessionsResult.Failed("The sessions response was incomplete.")
    val values = (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull {
        val id = it.text("id") ?: return@mapNotNull null
        // status must be exactly "active" or "revoked".
        val status = it.text("status")?.takeIf { value -> value == "active" || value == "revoked" }
            ?: return@mapNotNull null
        val device = it.text("device") ?: return@mapNotNull null
        val browser = it.text("browser") ?: return@mapNotNull null
        val operatingSystem = it.text("operatingSystem") ?: return@mapNotNull null
        val createdAt = it.text("createdAt") ?: return@mapNotNull null
        // Only a JSON boolean is accepted; the string "true" is rejected.
        val current = it.opt("current") as? Boolean ?: return@mapNotNull null
        // Both optional keys must be present, holding either null or a string.
        if (listOf("countryCode", "lastSeenAt").any { key ->
            !it.has(key) || (!it.isNull(key) && it.opt(key) !is String)
        }) return@mapNotNull null
        val countryCode = it.text("countryCode")
        if (countryCode != null && countryCode.length != 2) return@mapNotNull null
        AuthSessionActivity(id, device, browser, operatingSystem, countryCode, status,
            current, createdAt, it.text("lastSeenAt"))
    }
    // Non-object elements were also dropped above, so for example three entries with one invalid
    // give a size of 2 and the result fails.
    if (values.size != array.length()) {
        return AuthSessionsResult.Failed("A sign-in session could not be displayed.")
    }
    return AuthSessionsResult.Ready(values)
}

/**
 * Returns null for a missing key, a non-string value or a blank string such as "  ".
 */
private fun JSONObject.text(key: String) = (opt(key) as? String)?.takeIf { it.isNotBlank() }
