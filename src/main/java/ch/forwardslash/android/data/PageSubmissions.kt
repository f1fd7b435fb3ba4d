/*
 * Validates and parses paged page-submission listings from the API, merges successive pages,
 * builds retry and delete requests for single submissions, decides when those commands may start
 * or be released, and exports rows to CSV. The private submission helpers each read one JSON field
 * and throw on a wrong type. parseNativePageSubmissions, parsePageSubmissionCommand and
 * pageSubmissionReceiptConfirmed wrap them in runCatching, so any failure yields null or false.
 * pageSubmissionCommandRequest is the single validity check for a command, reused by the parser,
 * the receipt check and canStartPageSubmissionCommand. Merging needs the caller to pass the cursor
 * it requested, so a page that did not advance is rejected.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import java.time.Instant
import org.json.JSONObject

val PAGE_DELIVERY_STATES = setOf(
    "delivered",
    "queued",
    "running",
    "retry_due",
    "failed",
    "canceled",
    "unknown"
)

/**
 * Fails when the key is missing or holds a non-string value, JSON null included.
 */
private fun submissionText(json: JSONObject, key: String) = json.opt(key) as? String ?: error(key)
private fun submissionId(json: JSONObject, key: String) =
    submissionText(json, key).also(::teamItemSegment)

private fun submissionNullableText(json: JSONObject, key: String): String? {
    // The key must be present, and only an explicit JSON null maps to null.
    require(json.has(key))
    return if (json.isNull(key)) null else submissionText(json, key)
}

private fun submissionNullableId(json: JSONObject, key: String) =
    submissionNullableText(json, key)?.also(::teamItemSegment)

private fun submissionDate(json: JSONObject, key: String) =
    submissionText(json, key).also(Instant::parse)

private fun submissionCount(json: JSONObject, key: String) =
    (json.opt(key) as? Number ?: error(key)).toInt().also {
        // Rejects negative values and any value that changes when truncated to Int: 2.5 becomes 2,
        // and 2.0 != 2.5 fails.
        require(it >= 0 && it.toDouble() == (json.opt(key) as Number).toDouble())
    }

fun pageSubmissionsPath(pageId: String, before: String? = null): String {
    val begin = "${pagePath(pageId)}/submissions?limit=50"
    if (before == null) return begin
    require(before.length in 1..500)
    // Cursor format: "<instant>~<submission id>"
    val tie = before.indexOf('~')
    require(tie > 0)
    // Both halves are parsed only to validate them, and the results are discarded.
    Instant.parse(before.substring(0, tie))
    teamItemSegment(before.substring(tie + 1))
    return "$begin&before=${URLEncoder.encode(before, "UTF-8")}"
}

fun parseNativePageSubmissions(response: ApiResponse, pageId: String) = runCatching {
    require(response.isSuccess && response.body?.opt("ok") == true)
    pagePath(pageId)
    val body = response.body!!.getJSONObject("data")
    val arr = body.getJSONArray("submissions")
    // Any malformed row throws and turns the whole response into null, not a partial list.
    val rows = List(arr.length()) { i ->
        val row = arr.getJSONObject(i)
        require(submissionId(row, "pageId") == pageId)
        val vals = row.getJSONObject("values")
        val values = vals.keys().asSequence().associateWith { submissionText(vals, it) }
        val delivery = row.getJSONObject("delivery")
        val state = submissionText(delivery, "state")
        require(state in PAGE_DELIVERY_STATES)
        // A missing recipient key makes getJSONObject throw, so only an explicit null means no
        // recipient.
        val recipient = if (row.has("recipient") && row.isNull("recipient")) null else {
            val item = row.getJSONObject("recipient")
            PageSubmissionRecipient(
                id = submissionId(item, "id"),
                campaignId = submissionNullableId(item, "campaignId"),
                contactId = submissionNullableId(item, "contactId")
            )
        }
        NativePageSubmission(
            id = submissionId(row, "id"),
            pageId = pageId,
            blockId = submissionNullableId(row, "blockId"),
            kind = submissionText(row, "kind"),
            submittedAt = submissionDate(row, "submittedAt"),
            values = values,
            contactId = submissionNullableId(row, "contactId"),
            recipient = recipient,
            delivery = PageSubmissionDelivery(
                state = state,
                attempts = submissionCount(delivery, "attempts"),
                maxAttempts = submissionCount(delivery, "maxAttempts"),
                lastError = submissionNullableText(delivery, "lastError"),
                runAt = submissionNullableText(delivery, "runAt")?.also { Instant.parse(it) }
            )
        )
    }
    // Duplicate ids within one page reject the whole response.
    require(rows.map { it.id }.distinct().size == rows.size)
    val nextCursor = submissionNullableText(body, "nextCursor")
    // Builds the follow-up path only to prove the cursor is well formed.
    nextCursor?.let { pageSubmissionsPath(pageId, it) }
    NativePageSubmissions(rows, nextCursor, submissionCount(body, "total"))
}.getOrNull()

fun mergePageSubmissions(
    previous: NativePageSubmissions,
    page: NativePageSubmissions,
    requestedCursor: String
): NativePageSubmissions {
    // Fails with this message when previous did not produce requestedCursor, or when the new page
    // returns that same cursor again, which would loop.
    require(previous.nextCursor == requestedCursor && page.nextCursor != requestedCursor) {
        "Submission paging did not advance. Refresh submissions."
    }
    // Keep the first occurrence of each submission id.
    val seen = HashSet<String>()
    // Earlier rows win and the new page supplies the cursor and total, so previous [a,b] plus page
    // [b,c] gives [a,b,c].
    return page.copy(rows = (previous.rows + page.rows).filter { seen.add(it.id) })
}

/**
 * Delivered, queued and running submissions cannot be retried.
 */
fun pageSubmissionCanRetry(state: String) =
    state in setOf("retry_due", "failed", "canceled", "unknown")

fun pageSubmissionCommandRequest(command: PageSubmissionCommand): PageRequest {
    require(command.action in setOf("retry", "delete"))
    require(command.previousState in PAGE_DELIVERY_STATES)
    val path = "${pagePath(command.pageId)}/submissions/${teamItemSegment(command.id)}"
    if (command.action == "retry") {
        require(pageSubmissionCanRetry(command.previousState))
        return PageRequest("POST", path, JSONObject().put("action", "retry"))
    }
    return PageRequest("DELETE", path, null)
}

fun parsePageSubmissionCommand(json: String?) = runCatching {
    val item = JSONObject(requireNotNull(json))
    PageSubmissionCommand(
        submissionId(item, "pageId"),
        submissionId(item, "id"),
        submissionText(item, "action"),
        submissionText(item, "previousState")
    ).also(::pageSubmissionCommandRequest)
}.getOrNull()

fun pageSubmissionReceiptConfirmed(response: ApiResponse, command: PageSubmissionCommand) = runCatching {
    pageSubmissionCommandRequest(command)
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    // A retry is confirmed only when requeued is boolean true, and a delete only when deleted
    // echoes the command's id.
    if (command.action == "retry") data.opt("requeued") == true
    else data.opt("deleted") == command.id
}.getOrDefault(false)

fun canStartPageSubmissionCommand(
    command: PageSubmissionCommand,
    page: NativePageSubmissions?,
    fresh: Boolean,
    hasPending: Boolean
): Boolean {
    // The cheap flags are checked first, and then the command itself must be valid before any row
    // is looked up.
    if (!fresh || hasPending) return false
    if (runCatching { pageSubmissionCommandRequest(command) }.isFailure) return false
    if (page == null) return false
    // The row must match both id and page, and must still be in the state the command was made
    // against.
    val row = page.rows.find { it.id == command.id && it.pageId == command.pageId } ?: return false
    return row.delivery.state == command.previousState &&
        (command.action != "retry" || pageSubmissionCanRetry(row.delivery.state))
}

fun canReleasePageSubmissionHold(
    pendingJson: String?,
    reviewedJson: String?,
    page: NativePageSubmissions?,
    fresh: Boolean,
    parentEnabled: Boolean,
    loading: Boolean,
    busy: Boolean
) = pendingJson != null && pendingJson == reviewedJson && page != null &&
    fresh && parentEnabled && !loading && !busy

fun pageSubmissionsCsv(rows: List<NativePageSubmission>): String {
    val columns = listOf(
        "id",
        "kind",
        "submitted_at",
        "delivery_state",
        "delivery_attempts",
        "delivery_error",
        "contact_id",
        "campaign_id"
    ) + rows.flatMap { it.values.keys }.distinct().sorted()
    // Null becomes an empty cell, and a cell containing a quote, comma or line break is wrapped in
    // quotes with inner quotes doubled, so a"b becomes "a""b".
    fun cell(value: Any?) = value?.toString().orEmpty().let {
        if (it.any { ch -> ch == '"' || ch == ',' || ch == '\n' || ch == '\r' }) {
            "\"" + it.replace("\"", "\"\"") + "\""
        } else it
    }
    // drop(8) skips the fixed columns and leaves the sorted value keys, a row lacking a key gets
    // an empty cell, and lines are joined with CRLF.
    return (listOf(columns.joinToString(",", transform = ::cell)) + rows.map { row ->
        (listOf(
            row.id,
            row.kind,
            row.submittedAt,
            row.delivery.state,
            row.delivery.attempts,
            row.delivery.lastError,
            row.contactId,
            row.recipient?.campaignId
        ) + columns.drop(8).map { row.values[it] }).joinToString(",", transform = ::cell)
    }).joinToString("\r\n")
}
