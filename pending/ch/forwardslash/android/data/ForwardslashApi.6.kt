/*
 * Turns workspace actions into HTTP calls: page commands, guest dialer commands, team settings,
 * two-factor setup, tenant switching, task, company and contact lists, company edits, statuses and
 * custom fields. Most mutations follow one path: validate the idempotency key, build a method,
 * path and JSON payload, then hand them to request with that key as mutationKey. When building a
 * path or payload throws, most methods return a 400 ApiResponse with a code and a user-facing
 * message, so nothing is sent. Page commands instead go through pageLegacy, which receives
 * callbacks deciding whether the change may start and which page id a create produced.
 */
package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONObject

// This file shows part 6 of 16 of the ForwardslashApi class. This part holds the command
// executors for pages, guest dialer, team settings, two-factor setup, tenant switching,
// tasks, companies, contacts and company statuses or custom fields.
//
// Members used here and declared in other parts:
//   val ALLOWED_HOSTS: Set<String> (companion object)
//   val MODULE_PATHS: Map<String, String> (companion object)
//   private fun request(method: String, path: String, payload: JSONObject?, ...): ApiResponse
//   private fun pageLegacy(presentation: NativePagePresentation?, ...): ApiResponse
class ForwardslashApi(private val origin: String) {

    internal fun executePageCommand(
        command: PageCommand,
        presentation: NativePagePresentation?,
        isCurrent: () -> Boolean,
        recovering: Boolean
    ): ApiResponse {
        // Any exception from pageCommandRequest becomes a 400 INVALID_INPUT response before
        // anything is sent.
        val request = runCatching { pageCommandRequest(command) }.getOrElse {
            return ApiResponse(
                400,
                null,
                "INVALID_INPUT",
                "Review this page change before retrying."
            )
        }
        // canStart lets a create start without a response; other actions need a non-null response
        // whose parsed page detail passes pageCommandCanStart, and requireNotNull throws if such a
        // command has no pageId. headShellLimited is true only for a settings action whose payload
        // string parses to JSON holding headCode or bodyCode; an unparsable payload throws here,
        // outside the runCatching above. recovering is passed on as allowUnauthorizedRefresh.
        return pageLegacy(
            presentation = presentation,
            moduleSlug = "core",
            pageId = command.pageId,
            payload = command.toJson(),
            request = request,
            requestKey = command.key,
            canStart = { response ->
                command.action == "create" || response != null && pageCommandCanStart(
                    command,
                    parseNativePageDetail(response, requireNotNull(command.pageId)),
                    true
                )
            },
            headShellLimited = command.action == "settings" &&
                command.payload?.let { payload ->
                    JSONObject(payload).has("headCode") || JSONObject(payload).has("bodyCode")
                } == true,
            isCurrent = isCurrent,
            allowUnauthorizedRefresh = recovering,
            createdPageId = { response ->
                parsePageReceipt(response, command)?.pageId
            }
        )
    }

    internal fun executeGuestDialerCommand(
        workspaceId: String,
        command: GuestDialerCommand
    ): ApiResponse {
        // A build failure returns 400 INVALID_GUEST_COMMAND instead of throwing.
        val request = runCatching { guestDialerCommandRequest(workspaceId, command) }.getOrElse {
            return ApiResponse(
                400,
                null,
                "INVALID_GUEST_COMMAND",
                "This guest access change could not be submitted."
            )
        }
        // The triple is read positionally as method, path and payload, and command.key is the
        // idempotency key.
        return request(
            request.first,
            request.second,
            request.third,
            mutationKey = command.key
        )
    }

    /**
     * Receipt parsing also gets this instance's origin, along with the response and the command.
     */
    internal fun parseGuestDialerCommandReceipt(
        response: ApiResponse,
        command: GuestDialerCommand
    ): GuestDialerReceipt = parseGuestDialerReceipt(response, command, origin)

    internal fun executeTeamSettingsCommand(workspaceId: String, command: TeamSettingsCommand): ApiResponse {
        // The key is checked before anything else, so a bad key fails before any path is built.
        validateIdempotencyKey(command.idempotencyKey)
        val base = tenantSettingsPath(workspaceId)
        // The id is encoded through teamItemSegment only when present. Every kind except invite
        // and rename needs it, and requireNotNull throws IllegalArgumentException when it is null.
        val identifier = command.id?.let(::teamItemSegment)
        // Example: kind renew_copy with an id maps to POST on
        // base/invitations/<segment>/resend?delivery=copy. An unknown kind throws. None of these
        // exceptions are caught here, so they reach the caller.
        val (method, path) = when (command.kind) {
            "invite" -> "POST" to "$base/invitations"
            "rename" -> "PATCH" to base
            "role" -> "PATCH" to "$base/members/${requireNotNull(identifier)}"
            "remove" -> "DELETE" to "$base/members/${requireNotNull(identifier)}"
            "revoke" -> "DELETE" to "$base/invitations/${requireNotNull(identifier)}"
            "renew_email" -> {
                "POST" to "$base/invitations/${requireNotNull(identifier)}/resend?delivery=email"
            }
            "renew_copy" -> {
                "POST" to "$base/invitations/${requireNotNull(identifier)}/resend?delivery=copy"
            }
            else -> throw IllegalArgumentException("Choose a supported team action.")
        }
        return request(
            method,
            path,
            command.payload,
            mutationKey = command.idempotencyKey
        )
    }

    /**
     * Starting setup sends a POST with no payload, while confirm and disable send the caller's
     * payload. Each of the three validates its key first.
     */
    internal fun beginAccountTwoFactor(idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            "POST",
            "/api/settings/2fa/setup",
            mutationKey = idempotencyKey
        )
    }

    internal fun confirmAccountTwoFactor(
        payload: JSONObject,
        idempotencyKey: String
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            "POST",
            "/api/settings/2fa/confirm",
            payload,
            mutationKey = idempotencyKey
        )
    }

    internal fun disableAccountTwoFactor(
        payload: JSONObject,
        idempotencyKey: String
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            "DELETE",
            "/api/settings/2fa",
            payload,
            mutationKey = idempotencyKey
        )
    }

    fun switchTenant(tenantId: String): ApiResponse {
        // Input is trimmed before checking, so "  " becomes empty and returns 400
        // INVALID_WORKSPACE. Anything over 200 characters is rejected the same way. Neither case
        // makes a network call.
        val selectedId = tenantId.trim()
        if (selectedId.isEmpty() || selectedId.length > 200) {
            return ApiResponse(
                400,
                null,
                "INVALID_WORKSPACE",
                "Choose an available workspace."
            )
        }
        // includeTenant is set and no mutationKey is passed, so this POST carries no idempotency
        // key.
        return request(
            "POST",
            "/api/auth/switch_tenant",
            JSONObject().put("tenantId", selectedId),
            includeTenant = true
        )
    }

    /**
     * Defaults are 50 items and incomplete tasks only. taskListPath turns these into the query.
     */
    fun listTasks(
        limit: Int = 50,
        cursor: String? = null,
        due: String? = null,
        completed: Boolean = false
    ): ApiResponse = request(
        "GET",
        taskListPath(limit, cursor, due, completed)
    )

    fun listCompanies(
        limit: Int = 50,
        cursor: String? = null,
        search: String? = null
    ): ApiResponse = request(
        "GET",
        companyListPath(limit, cursor, search)
    )

    /**
     * companyCreatePayload builds the body, and domain and url may be null.
     */
    fun createCompany(
        name: String,
        domain: String?,
        idempotencyKey: String,
        url: String? = null
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            "POST",
            "/api/companies",
            companyCreatePayload(name, domain, url),
            mutationKey = idempotencyKey
        )
    }

    fun updateCompany(
        id: String,
        name: String?,
        domain: String?,
        idempotencyKey: String,
        url: String? = null,
        description: String? = null
    ): ApiResponse {
        // The key is validated before the id. The getOrElse inside the argument list returns from
        // updateCompany itself, so request is never called for a bad id.
        validateIdempotencyKey(idempotencyKey)
        return request(
            "PATCH",
            runCatching { companyItemPath(id) }.getOrElse { return ApiResponse(
                400,
                null,
                "INVALID_COMPANY_ID",
                "The company could not be updated."
            ) },
            companyUpdatePayload(name, domain, url, description),
            mutationKey = idempotencyKey
        )
    }

    /**
     * Works like updateCompany but sends no payload, and uses its own failure message.
     */
    fun deleteCompany(id: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            "DELETE",
            runCatching { companyItemPath(id) }.getOrElse { return ApiResponse(
                400,
                null,
                "INVALID_COMPANY_ID",
                "The company could not be deleted."
            ) },
            mutationKey = idempotencyKey
        )
    }

    fun createContact(
        name: String,
        title: String?,
        status: String,
        idempotencyKey: String,
        email: String? = null,
        phone: String? = null,
        companyId: String? = null
    ): ApiResponse {
        // Unlike the company and contact update methods, nothing here catches an exception from
        // contactCreatePayload.
        validateIdempotencyKey(idempotencyKey)
        return request("POST", "/api/contacts", contactCreatePayload(name, title, status, email, phone, companyId), mutationKey = idempotencyKey)
    }

    fun updateContact(
        id: String,
        name: String?,
        title: String?,
        idempotencyKey: String,
        status: String? = null,
        firstName: String? = null,
        lastName: String? = null,
        companyId: String? = null
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // A bad id returns 400 INVALID_CONTACT_ID, using the same non-local return as the company
        // updates.
        return request(
            "PATCH",
            runCatching { contactItemPath(id) }.getOrElse { return ApiResponse(400, null, "INVALID_CONTACT_ID", "The contact could not be updated.") },
            contactUpdatePayload(name, title, status, firstName, lastName, companyId),
            mutationKey = idempotencyKey
        )
    }

    /**
     * All filters are passed to contactListPath. The defaults list the first 50 contacts with no
     * search, company or status filter.
     */
    fun listContacts(
        limit: Int = 50,
        cursor: String? = null,
        search: String? = null,
        leadsOnly: Boolean = false,
        companyId: String? = null,
        status: String? = null
    ): ApiResponse = request("GET", contactListPath(limit, cursor, search, leadsOnly, companyId, status))

    fun companyStatuses(): ApiResponse = request("GET", "/api/statuses")

    fun updateCompanyStatus(
        id: String,
        statusId: String,
        idempotencyKey: String
    ): ApiResponse {
        // The checks run in a fixed order: key, then path, then status payload. The first failure
        // decides the response, so a bad id and a bad status together yield INVALID_COMPANY_ID.
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { companyItemPath(id) }.getOrElse {
            return ApiResponse(
                400,
                null,
                "INVALID_COMPANY_ID",
                "The company status could not be changed."
            )
        }
        val payload = runCatching { companyStatusUpdatePayload(statusId) }.getOrElse {
            return ApiResponse(
                400,
                null,
                "INVALID_STATUS",
                "Choose a valid company status."
            )
        }
        return request("PATCH", path, payload, mutationKey = idempotencyKey)
    }

    fun updateCompanyCustomFields(
        id: String,
        values: List<Pair<String, Any?>>
    ): ApiResponse {
        // Between 1 and 100 values are accepted, each with a non-blank field id of at most 300
        // characters. A violation throws IllegalArgumentException instead of returning a 400.
        require(values.isNotEmpty() && values.size <= 100)
        require(values.all { (fieldId, _) ->
            fieldId.isNotBlank() && fieldId.length <= 300
        })
        val bundles = JSONArray()
        // A null value is stored as JSONObject.NULL because org.json's put drops the key for a
        // plain null. So ("f1", null) becomes {"fieldId":"f1","value":null} and clears that field.
        values.forEach { (fieldId, value) ->
            bundles.put(
                JSONObject()
                    .put("fieldId", fieldId)
                    .put("value", value ?: JSONObject.NULL)
            )
        }
        // No idempotency key is sent, and an exception from companyCustomFieldsPath is not caught
        // here.
        return request(
            "PATCH",
            companyCustomFieldsPath(id),
            JSONObject().put("values", bundles)
        )
    }

}
