/*
 * Builds and sends HTTP requests for contact merges and imports, overview counts, task
 * notifications, search, email, the inbox queue, potential senders and module listings, and each
 * returns an ApiResponse. Most methods first turn caller input into a path through a path helper
 * inside runCatching. If that fails, they return a local 400 ApiResponse with a code and a
 * user-facing message, and nothing is sent. Writes check their idempotency key first and pass it
 * to request. Some methods wrap their whole body in try and throw whatever rethrow returns for the
 * caught throwable.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import org.json.JSONObject

// This file shows one part of the ForwardslashApi class: the requests for contact merges and imports,
// the inbox and sender queues, and module listings. The other parts are not shown here.
// Members used here, declared in other parts:
//   private companion object holding ALLOWED_HOSTS: Set<String> and MODULE_PATHS: Map<String, String>
//   private fun countFrom(response: ApiResponse, keys: List<String>): Int?
//   private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException
//   request(...)
class ForwardslashApi {
    /**
     * crmItemPath serves only to check each id; the last segment of the path it builds becomes the
     * id, which is URL-encoded into the query. A failure with either id gives the same
     * INVALID_CONTACT_ID response, and these early returns leave the function without reaching the
     * catch.
     */
    fun contactMergePlan(winnerId: String, loserId: String): ApiResponse = try {
        val winner = runCatching { crmItemPath("contacts", winnerId).substringAfterLast('/') }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The merge plan could not be loaded.")
        }
        val loser = runCatching { crmItemPath("contacts", loserId).substringAfterLast('/') }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The merge plan could not be loaded.")
        }
        request("GET", "/api/contacts/duplicates/merge_plan?winner_id=${URLEncoder.encode(winner, Charsets.UTF_8.name())}&loser_id=${URLEncoder.encode(loser, Charsets.UTF_8.name())}")
    } catch (error: Throwable) { throw rethrow<Throwable>(error) }

    /**
     * The key is checked before anything is sent, and the body is posted as given together with
     * that key.
     */
    fun mergeContacts(body: JSONObject, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request("POST", "/api/contacts/duplicates", body, idempotencyKey = idempotencyKey)
    }

    fun contactImport(body: JSONObject, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request("POST", "/api/contact_imports", body, idempotencyKey = idempotencyKey)
    }

    /**
     * A limit outside 1 to 100, such as 0 or 101, makes require throw IllegalArgumentException
     * instead of returning a 400 response as the other methods do.
     */
    fun contactImportHistory(limit: Int = 25): ApiResponse {
        require(limit in 1..100)
        return request("GET", "/api/contact_imports?limit=$limit")
    }

    /**
     * The four GET requests run one after another in the listed order, and linkedMapOf keeps that
     * order for display. countFrom gets each response with a list of candidate keys and may give
     * null, so a missing count shows as a null value rather than dropping the entry.
     */
    fun overviewCounts(): Map<String, Int?> = linkedMapOf(
        "Companies" to countFrom(request("GET", "/api/companies?count=true"), listOf("total", "count", "companies")),
        "People" to countFrom(request("GET", "/api/contacts/counts"), listOf("total", "count", "contacts", "people")),
        "Tasks due" to countFrom(request("GET", "/api/tasks/summary"), listOf("dueToday", "todayDue", "today", "overdue", "total")),
        "Unread inbox" to countFrom(request("GET", "/api/inbox/counts"), listOf("unread", "unreadCount", "unreadItems", "total")),
    )

    /**
     * A null or blank since gives an empty query, so the bare notifications path is requested.
     * Otherwise since is URL-encoded, so "a b" becomes ?since=a+b.
     */
    fun taskNotifications(since: String? = null): ApiResponse = try {
        val query = since?.takeIf(String::isNotBlank)
            ?.let { "?since=${URLEncoder.encode(it, Charsets.UTF_8.name())}" }
            .orEmpty()
        request("GET", "/api/tasks/notifications$query")
    } catch (error: Throwable) { throw rethrow<Throwable>(error) }

    /**
     * globalSearchPath is called outside runCatching, so a failure there propagates instead of
     * becoming a 400 response.
     */
    fun search(query: String, limit: Int = 25): ApiResponse = request("GET", globalSearchPath(query, limit))

    fun emailDetail(id: String): ApiResponse {
        val path = runCatching { crmItemPath("emails", id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_EMAIL_ID", "This email could not be loaded.")
        }
        return request("GET", path)
    }

    /**
     * Every filter goes through inboxQueuePath in one call, so a rejected value gives a single
     * INVALID_FILTER response that does not say which filter failed.
     */
    fun listInbox(
        view: String = "inbox",
        type: String? = null,
        status: String? = null,
        query: String = "",
        sort: String = "newest",
        cursor: String? = null,
        campaignId: String? = null,
        from: String? = null,
        to: String? = null,
    ): ApiResponse {
        val path = runCatching {
            inboxQueuePath(view, type, status, query, sort, cursor, campaignId, from, to)
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_FILTER", "Check the inbox filters and try again.")
        }
        return request("GET", path)
    }

    fun updateInboxItem(
        type: String,
        itemId: String,
        status: String,
        deferUntilTomorrow: Boolean,
        idempotencyKey: String,
    ): ApiResponse = try {
        // The checks run in order: key, then status, then path. With status "future" and
        // deferUntilTomorrow false, the comparison is true != false, so it returns INVALID_STATUS.
        validateIdempotencyKey(idempotencyKey)
        // Only "future" may defer, and it must always defer.
        if (status !in setOf("read", "done", "inbox", "future") || (status == "future") != deferUntilTomorrow) {
            return ApiResponse(400, null, "INVALID_STATUS", "Choose a valid inbox action.")
        }
        val path = runCatching { inboxItemPath(type, itemId) }.getOrElse {
            return ApiResponse(400, null, "INVALID_ITEM_ID", "This inbox item could not be updated.")
        }
        // defer_until_tomorrow is added only when it is true, so every other status sends just the
        // status field.
        val body = JSONObject().put("status", status).apply {
            if (deferUntilTomorrow) put("defer_until_tomorrow", true)
        }
        request("PATCH", path, body, idempotencyKey = idempotencyKey)
    } catch (error: Throwable) { throw rethrow<Throwable>(error) }

    fun getInboxThread(threadId: String): ApiResponse {
        val path = runCatching { inboxThreadPath(threadId) }.getOrElse {
            return ApiResponse(400, null, "INVALID_THREAD_ID", "This conversation could not be opened.")
        }
        return request("GET", path)
    }

    internal fun getInboxItemDetail(type: String, itemId: String): ApiResponse {
        val path = runCatching { inboxItemPath(type, itemId) }.getOrElse {
            return ApiResponse(400, null, "INVALID_ITEM_ID", "This queue item could not be opened.")
        }
        return request("GET", path)
    }

    internal fun getInboxAssignees(): ApiResponse = request("GET", "/api/tasks/assignees")

    internal fun getInboxFormDetail(submissionId: String): ApiResponse {
        val path = runCatching { crmItemPath("inbox/forms", submissionId) }.getOrElse {
            return ApiResponse(400, null, "INVALID_SUBMISSION_ID", "This submission could not be opened.")
        }
        return request("GET", path)
    }

    /**
     * state must be one of four fixed words before it goes unencoded into the query, and the
     * result is capped at 200 rows.
     */
    internal fun listInboxPotentialSenders(state: String): ApiResponse {
        if (state !in setOf("open", "created", "attached", "ignored")) {
            return ApiResponse(400, null, "INVALID_POTENTIAL_STATE", "Choose a valid sender state.")
        }
        return request("GET", "/api/inbox/potential?state=$state&limit=200")
    }

    internal fun listProviderPotentialContacts(): ApiResponse = request("GET", "/api/potential_contacts?limit=200")

    /**
     * Provider commands need a non-null key; requireNotNull throws on null. runCatching turns
     * that, a bad id or a throwing payload() into one 400 response. The path root depends on
     * provider, and only provider commands send the key.
     */
    internal fun executeInboxPotentialCommand(command: InboxPotentialCommand): ApiResponse {
        val target = runCatching {
            if (command.provider) validateIdempotencyKey(requireNotNull(command.key))
            crmItemPath(if (command.provider) "potential_contacts" else "inbox/potential", command.id) to command.payload()
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_POTENTIAL_COMMAND", "This sender action could not be submitted.")
        }
        return request("POST", target.first, target.second, idempotencyKey = if (command.provider) command.key else null)
    }

    /**
     * The key check, path building and conversion of command.payload into a JSONObject share one
     * runCatching, so a payload that cannot be converted returns INVALID_THREAD_COMMAND instead of
     * throwing.
     */
    internal fun updateInboxThread(command: InboxThreadCommand): ApiResponse {
        val target = runCatching {
            validateIdempotencyKey(command.key)
            inboxThreadPath(command.threadId) to JSONObject(command.payload)
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_THREAD_COMMAND", "This conversation change could not be submitted.")
        }
        return request("PATCH", target.first, target.second, idempotencyKey = command.key)
    }

    /**
     * /attachments is appended to the email path, which is built and checked the same way
     * emailDetail's path is.
     */
    internal fun getInboxEmailAttachments(emailId: String): ApiResponse {
        val path = runCatching { "${crmItemPath("emails", emailId)}/attachments" }.getOrElse {
            return ApiResponse(400, null, "INVALID_EMAIL_ID", "These attachments could not be loaded.")
        }
        return request("GET", path)
    }

    /**
     * The body is trimmed before its length is measured. Whitespace-only text is rejected, and
     * surrounding whitespace neither counts toward the 100,000 limit nor is sent.
     */
    fun replyToEmail(emailId: String, body: String, idempotencyKey: String): ApiResponse = try {
        validateIdempotencyKey(idempotencyKey)
        val trimmed = body.trim()
        if (trimmed.isEmpty() || trimmed.length > 100_000) {
            return ApiResponse(400, null, "INVALID_REPLY", "Enter a reply of up to 100,000 characters.")
        }
        val path = runCatching { emailReplyPath(emailId) }.getOrElse {
            return ApiResponse(400, null, "INVALID_EMAIL_ID", "This reply could not be sent.")
        }
        request("POST", path, JSONObject().put("body", trimmed), idempotencyKey = idempotencyKey)
    } catch (error: Throwable) { throw rethrow<Throwable>(error) }

    /**
     * A module name missing from MODULE_PATHS, or a null page path, falls through to
     * UNSUPPORTED_MODULE; otherwise the built path is fetched with GET.
     */
    fun listModule(module: String, cursor: String? = null): ApiResponse = MODULE_PATHS[module]
        ?.let { moduleListPagePath(it, cursor) }
        ?.let { path -> request("GET", path) }
        ?: ApiResponse(400, null, "UNSUPPORTED_MODULE", "This CRM area is not available.")
}
