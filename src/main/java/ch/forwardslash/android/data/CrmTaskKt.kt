/*
 * Turns CRM API responses into company and task pages, and filters tasks by a search query. Each
 * page parser checks that the response succeeded, requires a "data" object with an "items" array,
 * parses every row, and reads the next cursor from "next_cursor" or "nextCursor". A single
 * malformed row fails the whole page instead of being dropped. The row parsers first check types
 * with validOptionalString and then read values with optionalString, so a field of the wrong type
 * rejects the row while a blank string simply becomes null.
 */
@file:JvmName("CrmTaskKt")

package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONObject

/** Matches the query against the task's text, kind and linked company, contact
 *  and assignee fields. A blank query matches every task. */
fun matchesTaskQuery(task: CrmTask, query: String): Boolean {
    // The query is trimmed, so a query of only spaces counts as blank and matches every task.
    val q = query.trim()
    if (q.isEmpty()) return true
    val fields = listOfNotNull(
        task.text,
        task.kind,
        task.companyName,
        task.contactName,
        task.companyId,
        task.contactId,
        task.assigneeId,
    )
    if (fields.isEmpty()) return false
    // Matching is a case-insensitive substring test, and IDs are searched as well as names. For
    // example, the query "acme" matches a companyName of "ACME AG".
    return fields.any { it.contains(q, ignoreCase = true) }
}

/** Accepts native booleans, numeric booleans, and plain-text completed states.
 *  Unknown values stay unknown rather than being guessed into either a
 *  completed or an active task. */
fun parseTaskCompletion(value: Any?): Boolean? = when (value) {
    is Boolean -> value
    is Number -> when (value.toDouble()) {
        1.0 -> true
        0.0 -> false
        else -> null
    }
    is String -> when (value.lowercase()) {
        in setOf("true", "1", "completed", "done") -> true
        in setOf("false", "0") -> false
        else -> null
    }
    else -> null
}

/** Parses a company page. The pagination cursor field must be present, so a
    malformed response that omits it fails rather than looking like the last
    page. */
fun parseCompanyPage(response: ApiResponse): CompanyPageResult {
    // When the server sends no message of its own, this generic fallback text is used.
    if (!response.isSuccess) {
        return CompanyPageResult.Failed(
            response.message ?: "Companies could not be loaded. Try again.",
        )
    }
    val data = response.body?.optJSONObject("data")
        ?: return CompanyPageResult.Failed("The company list response was incomplete. Try again.")
    val rows = data.optJSONArray("items")
        ?: return CompanyPageResult.Failed("The company list response was incomplete. Try again.")
    // The row parser returns null if any row is invalid, so one bad company fails the whole page.
    val items = rows.parseCompanies()
        ?: return CompanyPageResult.Failed("The CRM returned a company that could not be displayed.")
    // The cursor key must be present, even if its value is JSON null. A response without it fails
    // instead of looking like the last page.
    if (!data.has("next_cursor") && !data.has("nextCursor")) {
        return CompanyPageResult.Failed("The company list response was incomplete. Try again.")
    }
    // If both keys are present, the snake_case key is used.
    val cursorValue = if (data.has("next_cursor")) data.opt("next_cursor") else data.opt("nextCursor")
    val nextCursor = (cursorValue as? String)?.takeIf { it.isNotBlank() }
    // A non-string cursor, such as the number 42, fails the page. JSON null, like a blank string,
    // is read as the last page and gives a null nextCursor.
    if (cursorValue != null && cursorValue != JSONObject.NULL && cursorValue !is String) {
        return CompanyPageResult.Failed("The company list response was incomplete. Try again.")
    }
    return CompanyPageResult.Ready(CompanyPage(items, nextCursor))
}

/**
 * buildList is inline, so each `return null` inside the loop exits parseCompanies and discards the
 * rows added so far.
 */
private fun JSONArray.parseCompanies(): List<CrmCompany>? = buildList {
    for (index in 0 until length()) {
        val row = optJSONObject(index) ?: return null
        // The ID must be a non-blank string. A numeric ID rejects the row.
        val id = (row.opt("id") as? String)?.takeIf(String::isNotBlank) ?: return null
        // Each listed field must be absent, JSON null or a string, and hasEmail and hasPhone must
        // be absent, JSON null or a boolean. Because && binds tighter than ||, each boolean check
        // is one grouped condition.
        if (!row.validOptionalString("name") ||
            !row.validOptionalString("displayName") ||
            !row.validOptionalString("companyName") ||
            !row.validOptionalString("domain") ||
            !row.validOptionalString("status") ||
            !row.validOptionalString("statusId") ||
            !row.validOptionalString("ownerName") ||
            !row.validOptionalString("url") ||
            !row.validOptionalString("description") ||
            !row.validOptionalString("lastActivityAt") ||
            row.has("hasEmail") && !row.isNull("hasEmail") && row.opt("hasEmail") !is Boolean ||
            row.has("hasPhone") && !row.isNull("hasPhone") && row.opt("hasPhone") !is Boolean
        ) {
            return null
        }
        // The name comes from displayName, then companyName, then name, and blank values are
        // skipped. For example, displayName "" with companyName "Acme" gives "Acme". If all three
        // are missing or blank, the name is null.
        val name = row.optionalString("displayName")
            ?: row.optionalString("companyName")
            ?: row.optionalString("name")
        add(
            CrmCompany(
                id = id,
                name = name,
                domain = row.optionalString("domain"),
                status = row.optionalString("status"),
                ownerName = row.optionalString("ownerName"),
                url = row.optionalString("url"),
                description = row.optionalString("description"),
                statusId = row.optionalString("statusId"),
                lastActivityAt = row.optionalString("lastActivityAt"),
                hasEmail = row.opt("hasEmail") as? Boolean,
                hasPhone = row.opt("hasPhone") as? Boolean,
            ),
        )
    }
}

/**
 * Blank strings pass this check. optionalString turns them into null afterwards.
 */
private fun JSONObject.validOptionalString(key: String): Boolean =
    !has(key) || isNull(key) || opt(key) is String

private fun JSONObject.optionalString(key: String): String? =
    (opt(key) as? String)?.takeIf(String::isNotBlank)

/** Parses a task page. A bad page fails rather than becoming an ordinary
    empty task list. */
fun parseTaskPage(response: ApiResponse): TaskPageResult {
    if (!response.isSuccess) {
        return TaskPageResult.Failed(response.message ?: "Tasks could not be loaded. Try again.")
    }
    val data = response.body?.optJSONObject("data")
        ?: return TaskPageResult.Failed("The task list response was incomplete. Try again.")
    val rows = data.optJSONArray("items")
        ?: return TaskPageResult.Failed("The task list response was incomplete. Try again.")
    val items = rows.parseTasks()
        ?: return TaskPageResult.Failed("The CRM returned a task that could not be displayed.")
    // Unlike the company parser, this one does not require the cursor key. When both keys are
    // missing, opt returns null and the page is treated as the last one.
    val cursorValue = if (data.has("next_cursor")) data.opt("next_cursor") else data.opt("nextCursor")
    if (cursorValue != null && cursorValue != JSONObject.NULL && cursorValue !is String) {
        return TaskPageResult.Failed("The task list response was incomplete. Try again.")
    }
    val nextCursor = cursorValue as? String
    return TaskPageResult.Ready(TaskPage(items, nextCursor?.takeIf { it.isNotBlank() }))
}

private fun JSONArray.parseTasks(): List<CrmTask>? = buildList {
    for (index in 0 until length()) {
        val row = optJSONObject(index) ?: return null
        val id = (row.opt("id") as? String)?.takeIf(String::isNotBlank) ?: return null
        // Only text and completedAt are type-checked here. A missing or blank text becomes
        // "Untitled task".
        if (!row.validOptionalString("text") || !row.validOptionalString("completedAt")) return null
        val text = row.optionalString("text") ?: "Untitled task"
        // kind and dueAt are not type-checked, so a non-string value becomes null instead of
        // rejecting the row.
        val kind = (row.opt("kind") as? String)?.takeIf(String::isNotBlank)
        val dueAt = (row.opt("dueAt") as? String)?.takeIf(String::isNotBlank)
        // A linked ID or name of the wrong type rejects the row. A blank one becomes null below.
        if (row.has("assigneeId") && !row.isNull("assigneeId") && row.opt("assigneeId") !is String) return null
        if (row.has("companyId") && !row.isNull("companyId") && row.opt("companyId") !is String) return null
        if (row.has("contactId") && !row.isNull("contactId") && row.opt("contactId") !is String) return null
        if (row.has("companyName") && !row.isNull("companyName") && row.opt("companyName") !is String) return null
        if (row.has("contactName") && !row.isNull("contactName") && row.opt("contactName") !is String) return null
        val assigneeId = (row.opt("assigneeId") as? String)?.takeIf(String::isNotBlank)
        val companyId = (row.opt("companyId") as? String)?.takeIf(String::isNotBlank)
        val contactId = (row.opt("contactId") as? String)?.takeIf(String::isNotBlank)
        val companyName = (row.opt("companyName") as? String)?.takeIf(String::isNotBlank)
        val contactName = (row.opt("contactName") as? String)?.takeIf(String::isNotBlank)
        val completedAt = row.optionalString("completedAt")
        // An explicit completed value takes priority, and a type that parseTaskCompletion cannot
        // read, such as an object, rejects the row. Without that value, a non-blank completedAt
        // means the task is completed, so completed is never null here.
        val completed = if (row.has("completed") && !row.isNull("completed")) {
            parseTaskCompletion(row.opt("completed")) ?: return null
        } else completedAt != null
        add(CrmTask(id, text, kind, dueAt, completed, assigneeId, companyId, contactId, companyName, contactName, completedAt))
    }
}
