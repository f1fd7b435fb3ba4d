/*
 * Turns an ApiResponse for company activity into a CompanyActivityResult. A response that is not a
 * success, or one without a data object, becomes Failed with a message. Otherwise each object in
 * the items array is mapped to a CompanyActivity, and the list is wrapped with nextCursor in a
 * Ready page. Two private helpers keep parsing lenient, so absent or mistyped fields read as null
 * or defaults instead of throwing.
 */
@file:JvmName("CompanyActivityKt")

package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONObject

fun parseCompanyActivities(response: ApiResponse): CompanyActivityResult {
    if (!response.isSuccess) {
        // The server's message is preferred, and the fixed text is used only when message is null.
        return CompanyActivityResult.Failed(response.message ?: "Company activity could not be loaded.")
    }
    val data = response.body
        ?.optJSONObject("data")
        ?: return CompanyActivityResult.Failed("The company activity response was incomplete.")
    // Items without a string id are skipped entirely, and a missing type falls back to Activity.
    return CompanyActivityResult.Ready(
        CompanyActivityPage(
            items = data.optJSONArray("items").objects().mapNotNull { item ->
                CompanyActivity(
                    id = item.string("id") ?: return@mapNotNull null,
                    type = item.string("type") ?: "Activity",
                    direction = item.string("direction"),
                    summary = item.string("summary"),
                    body = item.string("bodyMd"),
                    occurredAt = item.string("occurredAt"),
                    pinned = item.optBoolean("pinned", false),
                    emailStatus = item.string("emailStatus"),
                    emailOpens = item.optInt("emailOpens", 0),
                    emailClicks = item.optInt("emailClicks", 0),
                    emailThreadId = item.string("emailThreadId"),
                    emailSubject = item.string("emailSubject"),
                    emailAddr = item.string("emailAddr")
                )
            },
            nextCursor = data.string("nextCursor")
        )
    )
}

private fun JSONArray?.objects(): List<JSONObject> {
    val array = this ?: return emptyList()
    // Indexes holding a non-object value, such as a number or JSON null, are dropped instead of
    // failing the whole page.
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}

/**
 * A non-string value is returned as null rather than converted to text, so a number 5 under name
 * gives null.
 */
private fun JSONObject.string(name: String): String? = opt(name) as? String
