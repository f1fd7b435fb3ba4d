/*
 * Bundles an inbox item with its phone, source status, task timing, and optional task and call
 * records.
 */
package ch.forwardslash.android.data

import java.time.Instant
import org.json.JSONObject

data class InboxRecordDetail(
    val item: InboxItem,
    val phone: String?,
    val sourceStatus: String?,
    val taskKind: String?,
    val dueAt: String?,
    val completedAt: String?,
    val task: InboxTaskRecord?,
    val call: InboxCallRecord?,
)

/*
 * Turns an API response into an InboxRecordDetail, and returns null instead of throwing when any
 * check fails, because runCatching catches every require, check, error and JSON exception. The
 * string, id, date, boolean and whole helpers read fields strictly. A nullable field's key must
 * still be present. Timestamps are checked to parse but are kept as text. The item must match the
 * requested type and id, and any task or call payload must belong to that same item.
 */
fun parseInboxRecordDetail(response: ApiResponse, expectedType: String, expectedId: String): InboxRecordDetail? = runCatching {
    require(response.isSuccess)
    // Called only so that an invalid type or id throws; the path itself is not used.
    inboxItemPath(expectedType, expectedId)
    // A missing response body or a missing or non-object data field makes requireNotNull throw, so
    // the result is null.
    val data = requireNotNull(response.body?.optJSONObject("data"))
    val item = data.getJSONObject("item")
    val type = string(item, "type")
    val id = id(item, "item_id")
    // For example, type "task" with item_id "42" passes only if the item's id is exactly
    // "task:42".
    require(type == expectedType && id == expectedId && string(item, "id") == "$type:$id")
    val state = string(item, "state")
    require(state in setOf("new", "viewed", "awaiting_response", "completed", "scheduled"))
    val row = InboxItem(string(item, "id"), id, type, string(item, "title"), string(item, "preview"), date(item, "occurred_at", false), nullableString(item, "direction"), nullableId(item, "thread_id"), nullableString(item, "email_addr"), state, nullableId(item, "company_id"), nullableId(item, "contact_id"), nullableId(item, "campaign_id"))
    val taskJson = nullableObject(data, "task")
    val callJson = nullableObject(data, "call")
    val task = taskJson?.let(::parseInboxTaskRecord)
    val call = callJson?.let(::call)
    // A task payload is accepted only on a task item with the same id. A call payload follows the
    // same rule at the next line.
    require(task == null || (type == "task" && task.id == id))
    require(call == null || (type == "call" && call.id == id))
    InboxRecordDetail(row, nullableString(item, "phone"), nullableString(item, "source_status"), nullableString(item, "task_kind"), date(item, "due_at"), date(item, "completed_at"), task, call)
}.getOrNull()

/**
 * Unlike parseInboxRecordDetail, this throws on a bad field instead of returning null, because it
 * has no runCatching of its own.
 */
fun parseInboxTaskRecord(row: JSONObject): InboxTaskRecord {
    val capabilities = row.getJSONObject("capabilities")
    return InboxTaskRecord(id(row, "id"), nullableString(row, "text"), nullableString(row, "kind"), date(row, "dueAt"), date(row, "completedAt"), whole(row, "revision"), ref(row, "company"), ref(row, "contact"), ref(row, "assignee"), nullableId(row, "sourceMeetingId"), nullableId(row, "createdBy"), requireNotNull(date(row, "createdAt", false)), boolean(capabilities, "canEdit"), boolean(capabilities, "canComplete"), boolean(capabilities, "canDelete"))
}

private fun call(row: JSONObject): InboxCallRecord = InboxCallRecord(id(row, "id"), nullableString(row, "direction"), nullableString(row, "fromNumber"), nullableString(row, "toNumber"), nullableString(row, "status"), nullableString(row, "outcome"), nullableWhole(row, "durationSec"), nullableString(row, "note"), date(row, "startedAt"), date(row, "endedAt"), boolean(row, "dryRun"), boolean(row, "hasRecording"), boolean(row, "hasTranscript"), ref(row, "company"), ref(row, "contact"), ref(row, "user"), whole(row, "version"))

/**
 * JSON null, numbers and missing keys all fail here, and the error message is the field name.
 */
private fun string(row: JSONObject, field: String) = row.opt(field) as? String ?: error(field)
// inboxItemPath throws for an invalid id.
private fun id(row: JSONObject, field: String) = string(row, field).also { inboxItemPath("task", it) }
/**
 * An absent key fails, while an explicit JSON null gives null.
 */
private fun nullableString(row: JSONObject, field: String): String? {
    require(row.has(field))
    return if (row.isNull(field)) null else string(row, field)
}
private fun nullableId(row: JSONObject, field: String) = nullableString(row, field)?.also { inboxItemPath("task", it) }
private fun nullableObject(row: JSONObject, field: String): JSONObject? {
    require(row.has(field))
    return if (row.isNull(field)) null else row.getJSONObject(field)
}
private fun ref(row: JSONObject, field: String) = nullableObject(row, field)?.let { InboxRecordRef(id(it, "id"), nullableString(it, "name")) }
/**
 * The parse result is discarded, so it only checks the format and returns the original string.
 * Pass nullable = false for a required timestamp.
 */
private fun date(row: JSONObject, field: String, nullable: Boolean = true) = (if (nullable) nullableString(row, field) else string(row, field))?.also { Instant.parse(it) }
private fun boolean(row: JSONObject, field: String) = row.opt(field) as? Boolean ?: error(field)
// A non-negative integer below 2^53, so that it is exact as a JSON number.
private fun whole(row: JSONObject, field: String): Long {
    val value = row.opt(field) as? Number ?: error(field)
    val number = value.toLong()
    // 9_007_199_254_740_992 is 2^53. An input of 1.5 fails because toLong gives 1, and 1.0 differs
    // from 1.5. An input of -1 also fails.
    check(number >= 0 && number < 9_007_199_254_740_992 && number.toDouble() == value.toDouble()) { field }
    return number
}
private fun nullableWhole(row: JSONObject, field: String): Long? {
    require(row.has(field))
    return if (row.isNull(field)) null else whole(row, field)
}
