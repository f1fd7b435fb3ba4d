/*
 * Builds the app's settings, webhook and page requests and sends them, turning each caller's input
 * into an HTTP method, a path and an optional JSON body before handing it to request or
 * pageLegacy. Each entry point builds its path or request inside runCatching, so any exception
 * from a builder becomes a local 400 ApiResponse with code INVALID_INPUT and a user-facing
 * message, and no call is made. Plain reads go straight to request as GET. Page-changing commands
 * go through pageLegacy with a JSON snapshot of the command, an optional presentation, an
 * isCurrent check and a confirmedPageId callback that yields the page id only when the response's
 * receipt matches the command.
 */
package ch.forwardslash.android.data

import java.util.UUID
import org.json.JSONObject

/**
 * Keeps no state between calls, so methods can be called in any order; rejected input comes back
 * as an ApiResponse rather than as an exception.
 */
class ForwardslashApi {
    /**
     * Only building the path is guarded by runCatching; an exception thrown inside request itself
     * is not turned into the 400 fallback.
     */
    internal fun getWorkspaceDomainPages(id: String): ApiResponse =
        runCatching {
            // Ids longer than 100 characters fail here, so a 101-character id returns 400 "Choose
            // a current domain." without calling teamItemSegment.
            require(id.length <= 100)
            "/api/settings/domains/" + teamItemSegment(id) + "/pages"
        }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose a current domain.") },
        )

    /**
     * The command's key is forwarded to request together with the built method, path and payload.
     */
    internal fun executeWorkspaceDomainCommand(command: WorkspaceDomainCommand): ApiResponse =
        runCatching { workspaceDomainRequest(command) }.fold(
            onSuccess = { request ->
                request(request.method, request.path, request.payload, key = command.key)
            },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Review this domain request.") },
        )

    /**
     * Works like executeWorkspaceDomainCommand: webhookCommandRequest supplies method, path and
     * payload, and command.key goes along with them.
     */
    internal fun executeWebhookCommand(command: WebhookCommand): ApiResponse =
        runCatching { webhookCommandRequest(command) }.fold(
            onSuccess = { request ->
                request(request.method, request.path, request.payload, key = command.key)
            },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Review this webhook request.") },
        )

    /**
     * Passes null as the key. The recoverable check returns false for a null response, and
     * otherwise returns true only if canStartPageDelete accepts the page parsed from that response
     * for this command's pageId.
     */
    internal fun deleteNativePage(
        command: PageDeleteCommand,
        presentation: NativePagePresentation? = null,
        isCurrent: () -> Boolean = { true },
        recovering: Boolean = false,
    ): ApiResponse =
        runCatching { pageDeleteRequest(command) }.fold(
            onSuccess = { request ->
                pageLegacy(
                    presentation,
                    "delete",
                    command.pageId,
                    command.toJson(),
                    request,
                    null,
                    // The page may still be deleted only while its current detail allows it.
                    recoverable = { response ->
                        response != null &&
                            canStartPageDelete(
                                command,
                                parseNativePageDetail(response, command.pageId)?.page,
                                true,
                                false,
                            )
                    },
                    isCurrent = isCurrent,
                    recovering = recovering,
                    confirmedPageId = { if (pageDeleteReceiptConfirmed(it, command)) command.pageId else null },
                )
            },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Review this page before deleting it.") },
        )

    /**
     * The field name is checked only by pageReferencePath; if it throws, the result is the 400
     * "Choose a supported page reference." response.
     */
    internal fun getPageReferenceChoices(field: String): ApiResponse =
        runCatching { pageReferencePath(field) }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose a supported page reference.") },
        )

    internal fun getPageImageLibrary(): ApiResponse = request("GET", "/api/settings/brand/assets")

    /**
     * Analytics, domain, document and recipients reads all add a fixed suffix to pagePath(pageId),
     * so a page id that pagePath rejects gets the same "Choose an available page." 400 in each of
     * them.
     */
    internal fun getPageAnalytics(pageId: String): ApiResponse =
        runCatching { pagePath(pageId) + "/analytics" }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose an available page.") },
        )

    internal fun getPageDomain(pageId: String): ApiResponse =
        runCatching { pagePath(pageId) + "/domain" }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose an available page.") },
        )

    internal fun getPageDomainChoices(): ApiResponse = request("GET", "/api/settings/domains")

    internal fun getPageDocument(pageId: String): ApiResponse =
        runCatching { pagePath(pageId) + "/document" }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose an available page.") },
        )

    /**
     * Unlike the other methods this one uses no runCatching: a null result from
     * parsePageDocumentCandidate is the only case that returns 400 before sending.
     */
    internal fun validatePageDocument(document: String): ApiResponse {
        val candidate = parsePageDocumentCandidate(document)
            ?: return ApiResponse(
                400,
                null,
                "INVALID_INPUT",
                "Choose a supported page document no larger than 128 KB.",
            )
        // The candidate JSON text is parsed again into a JSONObject and sent nested under
        // "document", so the server receives an object, not a string.
        return request(
            "POST",
            "/api/pages/documents/validate",
            JSONObject().put("document", JSONObject(candidate.json)),
        )
    }

    /**
     * Passes command.key and sets strictRecovery to true, which none of the other page commands
     * here do; the recoverable check compares data.role in the response with "owner".
     */
    internal fun executePageDomainCommand(
        command: PageDomainCommand,
        presentation: NativePagePresentation? = null,
        isCurrent: () -> Boolean = { true },
        recovering: Boolean = false,
    ): ApiResponse =
        runCatching { pageDomainRequest(command) }.fold(
            onSuccess = { request ->
                pageLegacy(
                    presentation,
                    "domain",
                    command.pageId,
                    command.toJson(),
                    request,
                    command.key,
                    // Only the page owner may recover a domain change.
                    recoverable = { response ->
                        response?.body?.getJSONObject("data")?.opt("role") == "owner"
                    },
                    strictRecovery = true,
                    isCurrent = isCurrent,
                    recovering = recovering,
                    confirmedPageId = { if (pageDomainReceiptConfirmed(it, command)) command.pageId else null },
                )
            },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Review this custom domain change.") },
        )

    /**
     * If no attemptId is given, each call draws a new random UUID, so two uploads of the same file
     * produce different holds.
     */
    internal fun uploadPageAsset(
        pageId: String,
        file: PageAssetFile,
        presentation: NativePagePresentation? = null,
        attemptId: String = UUID.randomUUID().toString(),
        isCurrent: () -> Boolean = { true },
    ): ApiResponse =
        runCatching { pageAssetMultipart(pageId, file) }.fold(
            onSuccess = { multipart ->
                val hold = PageAssetHold(pageId, file.mime, file.bytes.size, attemptId)
                pageLegacy(
                    presentation,
                    "asset",
                    pageId,
                    hold.toJson(),
                    PageRequest("POST", "/api/pages/assets", null),
                    null,
                    multipart,
                    isCurrent = isCurrent,
                    confirmedPageId = { if (parsePageAssetReceipt(it, hold) != null) pageId else null },
                )
            },
            onFailure = {
                ApiResponse(400, null, "INVALID_INPUT", "Choose a supported image no larger than 512 KB.")
            },
        )

    internal fun getPageRecipients(pageId: String): ApiResponse =
        runCatching { pagePath(pageId) + "/recipients" }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose an available page.") },
        )

    internal fun getPageRecipientCampaigns(): ApiResponse = request("GET", "/api/campaigns")

    /**
     * Unlike delete and domain, no recoverable check is given here; command.key is passed as the
     * key.
     */
    internal fun executePageRecipientCommand(
        command: PageRecipientCommand,
        presentation: NativePagePresentation? = null,
        isCurrent: () -> Boolean = { true },
        recovering: Boolean = false,
    ): ApiResponse =
        runCatching { pageRecipientRequest(command) }.fold(
            onSuccess = { request ->
                pageLegacy(
                    presentation,
                    "recipient",
                    command.pageId,
                    command.toJson(),
                    request,
                    command.key,
                    isCurrent = isCurrent,
                    recovering = recovering,
                    confirmedPageId = { if (pageRecipientReceiptConfirmed(it, command)) command.pageId else null },
                )
            },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Review this recipient change.") },
        )

    /**
     * The optional before value is passed to pageSubmissionsPath along with the page id; a builder
     * failure returns "Refresh this page's submissions." instead of the page-choice message.
     */
    internal fun getPageSubmissions(pageId: String, before: String? = null): ApiResponse =
        runCatching { pageSubmissionsPath(pageId, before) }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Refresh this page's submissions.") },
        )

    /**
     * Submission commands pass a null key and no recoverable check, and a response counts as
     * confirmed only when pageSubmissionReceiptConfirmed accepts it for this command.
     */
    internal fun executePageSubmissionCommand(
        command: PageSubmissionCommand,
        presentation: NativePagePresentation? = null,
        isCurrent: () -> Boolean = { true },
        recovering: Boolean = false,
    ): ApiResponse =
        runCatching { pageSubmissionCommandRequest(command) }.fold(
            onSuccess = { request ->
                pageLegacy(
                    presentation,
                    "submission",
                    command.pageId,
                    command.toJson(),
                    request,
                    null,
                    isCurrent = isCurrent,
                    recovering = recovering,
                    confirmedPageId = { if (pageSubmissionReceiptConfirmed(it, command)) command.pageId else null },
                )
            },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Review this submission action.") },
        )

    /**
     * Reads the page at pagePath(id) with no suffix, using the same 400 fallback as the other
     * per-page reads.
     */
    internal fun getNativePage(id: String): ApiResponse =
        runCatching { pagePath(id) }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose an available page.") },
        )
}
