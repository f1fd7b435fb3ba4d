/*
 * Turns a raw JSON response into a TaskBoard. It returns null when the text is not a JSON object
 * or has no "list" object. The payload may sit under "data" or at the top level. Statuses and
 * items are read leniently, and malformed entries are skipped. The fallback item supplies the id
 * and title when the list leaves them blank.
 */
@file:JvmName("TaskBoardKt")

package ch.forwardslash.android.data

import org.json.JSONObject

fun parseTaskBoard(
    raw: String?,
    fallback: CrmModuleItem,
): TaskBoard? {
    // Parse failures become null instead of throwing.
    val root =
        runCatching { JSONObject(raw.orEmpty()) }
            .getOrNull()
            ?.let { parsed ->
                parsed.optJSONObject("data") ?: parsed
            } ?: return null
    val list = root.optJSONObject("list") ?: return null
    val statusSet = list.optJSONArray("statusSet")
    val statuses = buildList {
        if (statusSet != null) {
            for (index in 0 until statusSet.length()) {
                val status = statusSet.optJSONObject(index) ?: continue
                val id = status.optString("id").takeIf(String::isNotBlank) ?: continue
                add(id to (status.optString("title").takeIf(String::isNotBlank) ?: id))
            }
        }
    }
    val rawItems = root.optJSONArray("items")
    val items = buildList {
        if (rawItems != null) {
            for (index in 0 until rawItems.length()) {
                val item = rawItems.optJSONObject(index) ?: continue
                val seq = item.optInt("seq", -1)
                // A missing seq defaults to -1, so items without a positive seq are dropped.
                if (seq <= 0) continue
                add(TaskBoardItem(
                    seq = seq,
                    title = item.optString("text", "Untitled task"),
                    description = item.optString("description").takeIf { it != "null" }.orEmpty(),
                    status = item.optString("status").takeIf { it != "null" && it.isNotBlank() },
                    priority = item.optString("priority", "normal").takeIf {
                        // Any other value, such as "urgent", falls back to "normal".
                        it in setOf("high", "normal", "low")
                    } ?: "normal",
                    due = item.optString("due").takeIf { it != "null" && it.isNotBlank() },
                ))
            }
        }
    }
    // Without an access object, write and owner both default to false.
    val access = root.optJSONObject("access") ?: JSONObject()
    return TaskBoard(
        id = list.optString("id").takeIf(String::isNotBlank) ?: fallback.id,
        title = list.optString("title").takeIf(String::isNotBlank) ?: fallback.title,
        privacy = list.optString("privacy", "private"),
        permission = list.optString("permission", "r"),
        archived = !list.isNull("archivedAt"),
        canWrite = access.optBoolean("write", false),
        canManage = access.optBoolean("owner", false),
        statuses = statuses,
        items = items,
    )
}
