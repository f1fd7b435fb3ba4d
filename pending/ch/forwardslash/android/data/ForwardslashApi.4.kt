/*
 * Builds the HTTP requests for mailbox connections, the suppression and do-not-call registers,
 * settings exports, safety caps, retention and legal holds, email, notification and organization
 * settings, team data, native templates and sending domains. Each method passes request a method,
 * a path, an optional JSON body and an optional idempotency key. Command methods switch on an
 * action string and check the body against the command before sending. Bad input surfaces in two
 * ways: most methods throw IllegalArgumentException, while the guest-access, template and warmup
 * methods return an ApiResponse with status 400 and send nothing, so callers must handle both.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

// This file shows part 4 of 16 of the ForwardslashApi class. This part builds the API requests
// for mailboxes, the safety register, exports, retention, email, notification and organization
// settings, team data, native templates and workspace domains.
//
// Members declared in other parts:
//   private companion object holding ALLOWED_HOSTS: Set<String> and MODULE_PATHS: Map<String, String>
//   private fun request(method: String, path: String, payload: JSONObject?, ...): ApiResponse
class ForwardslashApi {

    /**
     * Builds the connection path once from command.id. Only disconnect carries a body and an
     * idempotency key, test and sync post with neither, and any other action throws before a
     * request is sent.
     */
    internal fun executeMailboxCommand(command: MailboxCommand): ApiResponse {
        val path = "/api/settings/mailbox/connections/" + mailboxItemSegment(command.id)
        return when (command.action) {
            "disconnect" -> {
                validateIdempotencyKey(command.key)
                // A null payload fails here with the same message as a malformed one. For example,
                // {"retainLocalCopies": true} passes the check below, while {"retainLocalCopies":
                // "true"} fails because the value is a string, and any second key makes length()
                // 2.
                val payload = requireNotNull(command.payload) { "Review whether to retain imported messages." }
                // The disconnect body carries exactly one flag: whether imported messages are kept.
                require(payload.opt("retainLocalCopies") is Boolean && payload.length() == 1) {
                    "Review whether to retain imported messages."
                }
                request("POST", "$path/disconnect", payload, idempotencyKey = command.key)
            }
            "test" -> request("POST", "$path/send_test")
            "sync" -> request("POST", "$path/sync")
            else -> throw IllegalArgumentException("Choose a supported mailbox action.")
        }
    }

    /**
     * Both ids go through mailboxItemSegment, and the job id lands in the jobId query parameter
     * rather than in the path.
     */
    internal fun getMailboxSyncJob(connectionId: String, jobId: String): ApiResponse = request(
        "GET",
        "/api/settings/mailbox/connections/" + mailboxItemSegment(connectionId) +
            "/sync?jobId=" + mailboxItemSegment(jobId),
    )

    internal fun discoverPasswordMailbox(address: String): ApiResponse = request(
        "POST",
        "/api/settings/mailbox/other/discover",
        JSONObject().put("email", normalizeSafetyEmail(address)),
    )

    internal fun connectPasswordMailbox(payload: JSONObject): ApiResponse = request(
        "POST",
        "/api/settings/mailbox/other/connect",
        payload,
    )

    internal fun getSafetySettings(): ApiResponse = request("GET", "/api/settings/safety")

    internal fun getSuppressionRegister(query: String): ApiResponse {
        // The query is appended to the path as given, so it must already start with ?state=, as in
        // ?state=active&limit=50. A query such as state=active, or one containing #, throws before
        // any request.
        require(query.startsWith("?state=") && !query.contains('#')) { "Choose supported suppression filters." }
        return request("GET", "/api/suppression$query")
    }

    internal fun getDncRegister(): ApiResponse = request("GET", "/api/dnc?limit=1000")

    /**
     * Branches that send a body first compare it with the command, and unknown actions throw
     * IllegalArgumentException.
     */
    internal fun executeSafetyRegisterCommand(command: SafetyRegisterCommand): ApiResponse =
        when (command.action) {
            "remove_suppression" -> {
                // The body's idempotency_key must equal command.key. When payload is null, the
                // safe call yields null, which matches only a null key.
                require(command.payload?.opt("idempotency_key") == command.key) {
                    "Retry the reviewed removal request."
                }
                request(
                    "DELETE",
                    "/api/suppression/" + safetyRegisterSegment(normalizeSafetyEmail(command.address)),
                    command.payload,
                )
            }
            "suppress", "process", "restore" -> {
                // Three actions share one POST and differ only in the body. Its email must equal
                // normalizeSafetyEmail(command.address), so the body must already hold the
                // normalized form.
                require(command.payload?.opt("email") == normalizeSafetyEmail(command.address)) {
                    "Confirm the suppression address."
                }
                request("POST", "/api/suppression", command.payload)
            }
            "add_dnc" -> {
                // Unlike remove_suppression, the key is validated and passed to request as
                // idempotencyKey, not compared inside the body.
                validateIdempotencyKey(command.key)
                require(command.payload?.opt("phone") == dncPhone(command.address)) {
                    "Confirm the do-not-call number."
                }
                request("POST", "/api/dnc", command.payload, idempotencyKey = command.key)
            }
            "remove_dnc" -> request("DELETE", "/api/dnc/" + safetyRegisterSegment(dncPhone(command.address)))
            else -> throw IllegalArgumentException("Choose a supported register action.")
        }

    internal fun getSettingsExportStatus(scope: String): ApiResponse {
        // Only workspace and suppression pass. Because scope is interpolated into the query string
        // as is, this check is what keeps other text out of the URL.
        require(setOf("workspace", "suppression").contains(scope)) { "Choose an export scope." }
        return request("GET", "/api/settings/export/status?scope=$scope")
    }

    internal fun requestSettingsExport(scope: String): ApiResponse {
        require(setOf("workspace", "suppression").contains(scope)) { "Choose an export scope." }
        return request("POST", "/api/settings/export?scope=$scope")
    }

    internal fun saveSafetyCap(payload: JSONObject): ApiResponse {
        // The body must hold exactly one key, and that key must be in SAFETY_CAPS. An empty body
        // fails on length 0, and two caps fail even if both are known.
        require(payload.length() == 1 && payload.keys().asSequence().all { SAFETY_CAPS.containsKey(it) }) {
            "Save one safety cap at a time."
        }
        return request("PATCH", "/api/settings/safety", payload)
    }

    internal fun getRetentionSettings(): ApiResponse = request("GET", "/api/settings/retention")

    internal fun getRetentionRuns(): ApiResponse = request("GET", "/api/settings/retention/runs")

    /**
     * rules sends the whole payload with PUT, place_hold posts a new hold, and release_hold
     * deletes one by id. Any other action throws.
     */
    internal fun executeRetentionCommand(command: RetentionCommand): ApiResponse = when (command.action) {
        "rules" -> request("PUT", "/api/settings/retention", command.payload)
        "place_hold" -> request("POST", "/api/legal_holds", command.payload)
        "release_hold" -> {
            // A null id throws IllegalArgumentException here, before the path is built.
            val id = requireNotNull(command.id)
            request("DELETE", "/api/legal_holds/" + teamItemSegment(id), command.payload)
        }
        else -> throw IllegalArgumentException("Choose a supported retention action.")
    }

    internal fun executeEmailSettingsCommand(command: EmailSettingsCommand): ApiResponse {
        // set_sender_default returns early to a different endpoint, so it skips the action match
        // and the idempotency key check below.
        if (command.action == "set_sender_default") {
            return request("POST", "/api/settings/mailbox/senders", command.payload)
        }
        // The body must name the same action as the command, for example action rotate_bcc with
        // payload {"action": "rotate_bcc"}. A mismatch, or any other action, throws.
        require(
            setOf("set_signature", "set_blackout", "rotate_bcc").contains(command.action) &&
                command.payload.opt("action") == command.action,
        ) { "Choose a supported email setting action." }
        validateIdempotencyKey(command.idempotencyKey)
        return request("PATCH", "/api/settings/email", command.payload, idempotencyKey = command.idempotencyKey)
    }

    internal fun saveNotificationPreferences(payload: JSONObject): ApiResponse = request(
        "PATCH",
        "/api/settings/notifications",
        payload,
    )

    internal fun getOrganizationSettingsRegistry(workspaceId: String): ApiResponse = request(
        "GET",
        organizationSettingsPath(workspaceId) + "/registry",
    )

    internal fun getOrganizationSettings(workspaceId: String): ApiResponse = request(
        "GET",
        organizationSettingsPath(workspaceId),
    )

    internal fun saveOrganizationSetting(workspaceId: String, payload: JSONObject, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // Only one key is allowed per PATCH. Unlike saveSafetyCap, the key's name is not checked
        // here.
        require(payload.length() == 1) { "Save one organization setting at a time." }
        return request("PATCH", organizationSettingsPath(workspaceId), payload, idempotencyKey = idempotencyKey)
    }

    internal fun getAccountTwoFactor(): ApiResponse = request("GET", "/api/settings/2fa")

    internal fun getTeamRoster(workspaceId: String): ApiResponse = request(
        "GET",
        tenantSettingsPath(workspaceId) + "/invitations",
    )

    internal fun getTeamRoles(workspaceId: String): ApiResponse = request(
        "GET",
        tenantSettingsPath(workspaceId) + "/roles",
    )

    internal fun getTeamDetails(workspaceId: String): ApiResponse = request("GET", tenantSettingsPath(workspaceId))
    /**
     * Any exception thrown while building the path becomes a 400 response with INVALID_WORKSPACE,
     * and no request is sent. The team getters above let the same failure propagate instead.
     */
    internal fun getGuestDialerAccess(workspaceId: String): ApiResponse {
        val path = runCatching { tenantSettingsPath(workspaceId) + "/dialer_guests" }.getOrElse {
            return ApiResponse(400, null, "INVALID_WORKSPACE", "This workspace's guest access could not be opened.")
        }
        return request("GET", path)
    }

    internal fun getNativePages(): ApiResponse = request("GET", "/api/pages")
    internal fun getNativeWebhooks(): ApiResponse = request("GET", "/api/webhooks")

    /**
     * An unknown source returns a 400 response instead of throwing, and no request is made.
     */
    internal fun getNativeTemplateLibrary(source: String): ApiResponse = when (source) {
        "template" -> request("GET", "/api/templates")
        "snippet" -> request("GET", "/api/snippets")
        else -> ApiResponse(400, null, "INVALID_INPUT", "Choose templates or snippets.")
    }

    internal fun getNativeTemplate(id: String): ApiResponse {
        val path = runCatching {
            // An id of 101 characters fails this require. runCatching turns that, and any failure
            // in teamItemSegment, into the 400 response below.
            require(id.length <= 100)
            "/api/templates/${teamItemSegment(id)}"
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_INPUT", "Choose a saved template.")
        }
        return request("GET", path)
    }

    internal fun previewNativeTemplate(id: String): ApiResponse {
        val path = runCatching {
            require(id.length <= 100)
            "/api/templates/${teamItemSegment(id)}/render"
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_INPUT", "Choose a saved template.")
        }
        return request("POST", path, nativeTemplatePreviewBody())
    }

    internal fun executeNativeTemplateCommand(command: NativeTemplateCommand): ApiResponse {
        // nativeTemplateRequest supplies the method, path and payload. If it throws, a 400
        // response returns before anything is sent; otherwise command.key goes along as the
        // idempotency key.
        val request = runCatching { nativeTemplateRequest(command) }.getOrElse {
            return ApiResponse(400, null, "INVALID_INPUT", "Review this library change.")
        }
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    internal fun getWorkspaceDomains(): ApiResponse = request("GET", "/api/settings/domains")
    internal fun getWorkspaceDomainHealth(): ApiResponse = request("GET", "/api/settings/domains/health")

    internal fun getWorkspaceWarmup(domain: String): ApiResponse {
        val path = runCatching { workspaceWarmupPath(domain) }.getOrElse {
            return ApiResponse(400, null, "INVALID_INPUT", "Choose a current sending domain.")
        }
        return request("GET", path)
    }

    internal fun executeWorkspaceWarmup(command: WorkspaceWarmupCommand): ApiResponse {
        // This follows the same pattern as the template command, but no idempotency key is passed.
        val request = runCatching { workspaceWarmupRequest(command) }.getOrElse {
            return ApiResponse(400, null, "INVALID_INPUT", "Review this warmup request.")
        }
        return request(request.method, request.path, request.payload)
    }

    /**
     * Always asks the billing disclosure for a single domain_hosting unit.
     */
    internal fun getWorkspaceDomainRate(): ApiResponse = request(
        "GET",
        "/api/billing/disclosure?service=domain_hosting&quantity=1",
    )
}
