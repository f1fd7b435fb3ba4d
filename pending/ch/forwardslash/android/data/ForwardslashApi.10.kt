/*
 * Wraps the app's HTTP calls for saved lists, exports, module records, company notes and activity,
 * projects and boards, turning arguments into a method, path and optional JSON body for `request`
 * or `legacyBoardRequest`. Most methods run in the same order: check the idempotency key, check
 * the fields, build the path inside `runCatching`, then send. If path building throws, the method
 * returns a local 400 `ApiResponse` with an error code and a message for the user, and no request
 * is sent. A few checks use `require` instead, so they throw to the caller rather than returning a
 * 400.
 */
package ch.forwardslash.android.data

import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

class ForwardslashApi {

    internal fun deleteReportSavedList(
        view: CrmSavedView,
        idempotencyKey: String,
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // The `require` runs inside `runCatching`, so an unmanageable view or a version of 0 or
        // below gives the same INVALID_LIST 400 as a bad id. The version is sent as a query
        // parameter.
        val path = runCatching { require(view.canManage && view.version > 0); crmItemPath("lists/saved", view.id) + "?version=${view.version}" }
            .getOrElse { return ApiResponse(400, null, "INVALID_LIST", "This saved list could not be deleted.") }
        return request("DELETE", path, idempotencyKey = idempotencyKey)
    }

    fun getExportStatus(id: String): ApiResponse {
        val path = runCatching { crmItemPath("exports", id) }
            .getOrElse { return ApiResponse(400, null, "INVALID_EXPORT_ID", "This export could not be checked.") }
        return request("GET", path)
    }

    fun getModuleRecord(module: String, id: String): ApiResponse {
        val path = runCatching { moduleRecordPath(module, id) }
            .getOrElse { return ApiResponse(400, null, "INVALID_RECORD_ID", "This record could not be opened.") }
        return request("GET", path)
    }

    fun getCompanyActivities(
        id: String,
        cursor: String? = null,
        types: List<String>? = null,
        query: String? = null,
    ): ApiResponse {
        val path = runCatching { companyActivitiesPath(id, cursor = cursor, types = types, query = query) }
            .getOrElse { return ApiResponse(400, null, "INVALID_COMPANY_ID", "Company activity could not be loaded.") }
        return request("GET", path)
    }

    fun createCompanyNote(
        companyId: String,
        body: String,
        pinned: Boolean,
        idempotencyKey: String,
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // Blankness is tested on the trimmed body, but the length limit applies to the raw body,
        // and the raw body is what gets sent. A note of 9,990 characters plus 20 trailing spaces
        // is rejected.
        if (body.trim().isEmpty() || body.length > 10_000) {
            return ApiResponse(400, null, "INVALID_NOTE", "Write a note before saving.")
        }
        // The company path is built only to validate the id; notes are posted to the shared collection.
        val path = runCatching { crmItemPath("companies", companyId); "/api/notes" }
            .getOrElse { return ApiResponse(400, null, "INVALID_COMPANY_ID", "The note could not be saved.") }
        return request(
            "POST",
            path,
            JSONObject().put("companyId", companyId).put("bodyMd", body).put("pinned", pinned),
            idempotencyKey = idempotencyKey,
        )
    }

    fun updateCompanyNote(
        id: String,
        body: String? = null,
        pinned: Boolean? = null,
        idempotencyKey: String,
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // At least one change is required. Body null with pinned false passes, while both null is
        // rejected as an empty update.
        if ((body != null && (body.trim().isEmpty() || body.length > 10_000)) || (body == null && pinned == null)) {
            return ApiResponse(400, null, "INVALID_NOTE", "The note changes are invalid.")
        }
        val path = runCatching { crmItemPath("notes", id) }
            .getOrElse { return ApiResponse(400, null, "INVALID_NOTE_ID", "The note could not be updated.") }
        return request(
            "PATCH",
            path,
            JSONObject().apply {
                if (body != null) put("bodyMd", body)
                if (pinned != null) put("pinned", pinned)
            },
            idempotencyKey = idempotencyKey,
        )
    }

    /**
     * Unlike the other note writes, this delete takes no idempotency key and passes none to
     * `request`.
     */
    fun deleteCompanyNote(id: String): ApiResponse {
        val path = runCatching { crmItemPath("notes", id) }
            .getOrElse { return ApiResponse(400, null, "INVALID_NOTE_ID", "The note could not be deleted.") }
        return request("DELETE", path)
    }

    fun getFormSubmissions(formId: String): ApiResponse {
        val path = runCatching { "${moduleRecordPath("Forms", formId)}/submissions" }
            .getOrElse { return ApiResponse(400, null, "INVALID_FORM_ID", "This form could not be opened.") }
        return request("GET", path)
    }

    fun archiveProject(id: String, version: Int, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // This throws IllegalArgumentException with the message rather than returning a 400
        // `ApiResponse`, so callers must catch it.
        require(version > 0) { "The project version is invalid. Refresh and try again." }
        val path = runCatching { moduleRecordPath("Projects", id) }
            .getOrElse { return ApiResponse(400, null, "INVALID_PROJECT_ID", "This project could not be archived.") }
        return request(
            method = "PATCH",
            path = path,
            payload = JSONObject().put("version", version).put("archived", true),
            idempotencyKey = idempotencyKey,
        )
    }

    fun createProject(name: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val cleanName = name.trim()
        // The length is measured after trimming, so "   " counts as 0 and throws. The trimmed name
        // is the one sent.
        require(cleanName.length in 1..300) { "Enter a project name of 1 to 300 characters." }
        return request(
            method = "POST",
            path = "/api/task_projects",
            payload = JSONObject().put("name", cleanName),
            idempotencyKey = idempotencyKey,
        )
    }

    /**
     * The method, path and body all come from `nativeBoardCreateRequest`. The call is flagged
     * `rollbackCritical` and carries no idempotency key.
     */
    internal fun executeNativeBoardCreate(command: NativeBoardCreateCommand): ApiResponse {
        val request = nativeBoardCreateRequest(command)
        return request(
            method = request.method,
            path = request.path,
            payload = request.payload,
            rollbackCritical = true,
        )
    }

    @Throws(JSONException::class)
    fun createListItem(listId: String, title: String, description: String, priority: String, status: String?, due: String?, idempotencyKey: String): ApiResponse {
        // Title length counts trimmed text, but description length counts the raw text. `due` must
        // parse with `Instant.parse`, meaning an ISO-8601 instant with a zone designator such as
        // Z. These `require` calls throw with no message instead of returning a 400.
        validateIdempotencyKey(idempotencyKey); require(title.trim().length in 1..2000 && description.length <= 10000 && priority in setOf("high", "normal", "low")); if (due != null) require(runCatching { Instant.parse(due) }.isSuccess)
        // An empty trimmed description is sent as JSON null, not as "". A null or blank status
        // leaves the key out, and a null due leaves it out too.
        val payload = JSONObject().put("text", title.trim()).put("description", description.trim().ifEmpty { JSONObject.NULL }).put("priority", priority).also { item ->
            status?.takeIf(String::isNotBlank)?.let { item.put("status", it) }
            due?.let { item.put("due", it) }
        }
        // The list id is checked only after the fields, so bad fields throw even when the id is
        // also invalid.
        val path = runCatching { listItemPath(listId) }.getOrElse { return ApiResponse(400, null, "INVALID_LIST_ID", "This board could not be updated.") }
        return legacyBoardRequest("POST", path, payload, idempotencyKey)
    }

    fun updateListItem(listId: String, seq: Int, changes: JSONObject, idempotencyKey: String): ApiResponse {
        // `changes` is forwarded unchanged. Only the path, built from the list id and item `seq`,
        // is validated here.
        validateIdempotencyKey(idempotencyKey); val path = runCatching { listItemPath(listId, seq) }.getOrElse { return ApiResponse(400, null, "INVALID_LIST_ITEM", "This board item could not be updated.") }
        return legacyBoardRequest("PATCH", path, changes, idempotencyKey)
    }

    fun deleteListItem(listId: String, seq: Int, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey); val path = runCatching { listItemPath(listId, seq) }.getOrElse { return ApiResponse(400, null, "INVALID_LIST_ITEM", "This board item could not be deleted.") }
        return legacyBoardRequest("DELETE", path, key = idempotencyKey)
    }

    fun updateList(listId: String, changes: JSONObject, idempotencyKey: String): ApiResponse {
        // Exactly one key is allowed, and it must be one of the four named settings. For example,
        // {"title":"A","archived":true} has length 2 and gets a 400.
        validateIdempotencyKey(idempotencyKey); if (changes.length() != 1 || !changes.keys().asSequence().all { it in setOf("title","privacy","permission","archived") }) return ApiResponse(400, null, "INVALID_LIST_UPDATE", "Choose one supported board setting.")
        val path = runCatching { moduleRecordPath("Lists", listId) }.getOrElse { return ApiResponse(400, null, "INVALID_LIST_ID", "This board could not be updated.") }
        return legacyBoardRequest("PATCH", path, changes, idempotencyKey)
    }

    fun getListAggregate(listId: String): ApiResponse {
        // This read goes through plain `request`, while the list writes in this file use
        // `legacyBoardRequest`.
        val path = runCatching { "${moduleRecordPath("Lists", listId)}/aggregate" }.getOrElse { return ApiResponse(400, null, "INVALID_LIST_ID", "This board summary could not be loaded.") }
        return request("GET", path)
    }

    fun deleteList(listId: String, idempotencyKey: String): ApiResponse {
        // The board record path is the same one `updateList` uses, here sent as DELETE with the
        // idempotency key.
        validateIdempotencyKey(idempotencyKey); val path = runCatching { moduleRecordPath("Lists", listId) }.getOrElse { return ApiResponse(400, null, "INVALID_LIST_ID", "This board could not be deleted.") }
        return legacyBoardRequest("DELETE", path, key = idempotencyKey)
    }

}
