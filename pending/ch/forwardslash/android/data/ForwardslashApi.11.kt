/*
 * Wraps the workspace HTTP API. Each public method turns ids or a command into a method, path and
 * payload through path and request builders, then passes them to the shared request helper. Form
 * writes check their key and id but always end in a fixed 409 refusal, so only the form read goes
 * through request. The CSV export is the one call that opens its own HTTPS connection. It runs
 * between sessionGate.begin and finish, and rechecks the scope before reading cookies, before
 * sending and after the response, so an account or workspace switch mid-download yields
 * SESSION_CHANGED instead of data.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.auth.SessionRequestGate
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import javax.net.ssl.HttpsURLConnection

/**
 * origin is joined directly in front of the export path to build its URL, and also keys the cookie
 * lookup in sessionStore.
 */
class ForwardslashApi(
    private val sessionStore: SecureSessionStore,
    private val sessionGate: SessionRequestGate,
    private val origin: String
) {
    /**
     * The key check runs before any path building. Only a failed path build maps to the 400. A
     * valid pair still gets the 409 form refusal.
     */
    fun retryFormNotification(formId: String, submissionId: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching {
            // Only the text after the last '/' of the built path is kept. A built path ending in
            // "/s1" gives "s1", and one with no '/' is kept whole.
            val id = moduleRecordPath("Forms", submissionId).substringAfterLast('/')
            "${moduleRecordPath("Forms", formId)}/submissions/$id/retry"
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_SUBMISSION_ID", "This notification could not be retried.")
        }
        return formLegacyRefusal()
    }

    fun setFormPublished(formId: String, published: Boolean, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // Only the path build sits inside runCatching. Anything thrown by validateIdempotencyKey
        // is not turned into a 400 and leaves the method.
        val path = runCatching { "${moduleRecordPath("Forms", formId)}/publish" }.getOrElse {
            return ApiResponse(400, null, "INVALID_FORM_ID", "This form could not be updated.")
        }
        return formLegacyRefusal()
    }

    fun getCampaignBuilder(id: String): ApiResponse {
        // Any failure building the campaign path becomes a 400 without a request. Otherwise the
        // builder is read with a plain GET.
        val path = runCatching { "${moduleRecordPath("Campaigns", id)}/builder" }.getOrElse {
            return ApiResponse(400, null, "INVALID_CAMPAIGN_ID", "This campaign could not be opened.")
        }
        return request("GET", path)
    }

    fun getFormDefinition(id: String): ApiResponse {
        // Form reads use the lowercase crmItemPath route, not the module record path used by the
        // publish and retry calls.
        val path = runCatching { crmItemPath("forms", id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_FORM_ID", "The form could not be loaded.")
        }
        return request("GET", path)
    }

    /**
     * Unlike the other form writes, this one skips the key check and refuses at once.
     */
    fun createForm(title: String, idempotencyKey: String): ApiResponse =
        formLegacyRefusal()

    // Form writes are refused while an original Page/Form request is still held.
    private fun formLegacyRefusal(): ApiResponse =
        ApiResponse(
            409,
            null,
            "ORIGINAL_FORM_REQUEST_HELD",
            "Use the retained existing Form controls. Read or release any original Page/Form request before another change."
        )

    fun updateForm(form: CrmFormDefinition, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // An id that cannot become a path gives 400 INVALID_FORM_ID, and every other id gets the
        // 409 refusal.
        val path = runCatching { crmItemPath("forms", form.id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_FORM_ID", "The form could not be updated.")
        }
        return formLegacyRefusal()
    }

    fun deleteForm(formId: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { crmItemPath("forms", formId) }.getOrElse {
            return ApiResponse(400, null, "INVALID_FORM_ID", "This form could not be deleted.")
        }
        return formLegacyRefusal()
    }

    fun listCalendarEvents(from: Instant, to: Instant): ApiResponse {
        // Equal instants are rejected too, so the window always has a positive length.
        if (from >= to) throw IllegalArgumentException("Calendar start must be before its end.")
        // Instant.toString gives ISO-8601 text whose colons URLEncoder turns into %3A, so the
        // query survives.
        val encodedFrom = URLEncoder.encode(from.toString(), Charsets.UTF_8.name())
        val encodedTo = URLEncoder.encode(to.toString(), Charsets.UTF_8.name())
        // %2C is an encoded comma, so the types sent are task, call, meeting and campaign.
        return request("GET", "/api/calendar?from=$encodedFrom&to=$encodedTo&types=task%2Ccall%2Cmeeting%2Ccampaign")
    }

    internal fun getNativeCalendarEvent(id: String): ApiResponse =
        request("GET", nativeCalendarPath(id))

    internal fun getNativeNotesMeeting(id: String): ApiResponse =
        request("GET", nativeMeetingPath(id))

    internal fun getNativeMeetingNotes(id: String): ApiResponse =
        request("GET", nativeMeetingNotesPath(id))

    /**
     * The id goes through teamItemSegment, as for the task board read, instead of being placed in
     * the path as given.
     */
    internal fun getNativeMeetingNotesTask(id: String): ApiResponse =
        request("GET", "/api/tasks/${teamItemSegment(id)}")

    internal fun getNativeMeetingTaskCandidates(command: NativeMeetingNotesCommand): ApiResponse =
        request("GET", nativeMeetingTaskCandidatesPath(command))

    internal fun executeNativeMeetingNotes(command: NativeMeetingNotesCommand): ApiResponse {
        val request = nativeMeetingNotesRequest(command)
        // command.key is sent as the idempotency key, tying repeated sends of one meeting-notes
        // command together.
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }


    /**
     * Contact channel and privacy commands go out with neither an idempotency key nor realtime
     * observation.
     */
    internal fun executeNativeContactChannel(
        command: NativeContactChannelCommand
    ): ApiResponse {
        val request = nativeContactChannelRequest(command)
        return request(
            request.method,
            request.path,
            request.payload
        )
    }


    internal fun executeNativePrivacy(command: NativePrivacyCommand): ApiResponse {
        val request = nativePrivacyRequest(command)
        return request(request.method, request.path, request.payload)
    }


    internal fun getNativeTaskBoard(id: String): ApiResponse =
        request("GET", "/api/lists/${teamItemSegment(id)}")

    /**
     * Board comment and activity reads are flagged as realtime observations, unlike the share and
     * board reads.
     */
    internal fun getNativeBoardComments(publicId: String, seq: Int): ApiResponse =
        request("GET", nativeBoardCommentPath(publicId, seq), realtimeObservation = true)

    internal fun getNativeBoardActivity(publicId: String): ApiResponse =
        request("GET", nativeBoardActivityPath(publicId), realtimeObservation = true)

    /**
     * The command's mutationId travels with the request alongside the realtime flag, instead of an
     * idempotency key.
     */
    internal fun executeNativeBoardComment(command: NativeBoardCommentCommand): ApiResponse {
        val request = nativeBoardCommentRequest(command)
        return request(
            request.method,
            request.path,
            request.payload,
            realtimeObservation = true,
            mutationId = command.mutationId
        )
    }

    internal fun getNativeBoardShares(id: String): ApiResponse =
        request("GET", nativeBoardSharesPath(id))

    internal fun executeNativeBoardShare(command: NativeBoardShareCommand): ApiResponse {
        val request = nativeBoardShareRequest(command)
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    /**
     * CSV import is a realtime observation but carries no idempotency key.
     */
    internal fun importNativeBoardCsv(command: NativeBoardCsvCommand): ApiResponse {
        val request = nativeBoardCsvRequest(command)
        return request(request.method, request.path, request.payload, realtimeObservation = true)
    }

    internal fun exportNativeBoardCsv(
        publicId: String,
        completed: Boolean,
        todo: Boolean
    ): NativeBoardCsvResponse {
        val path = nativeBoardCsvExportPath(publicId, completed, todo)
        // begin returns null when no scope can be opened, and then nothing is read or sent.
        val scope = sessionGate.begin(false) ?: return NativeBoardCsvResponse(
            0,
            code = "SESSION_CHANGED",
            message = "Reload after the account or workspace change."
        )
        try {
            var cookies: String? = null
            // The cookie header is read only while the scope is still current. A switch between
            // begin and here returns SESSION_CHANGED, and finish still runs.
            if (!sessionGate.applyIfCurrent(scope) {
                    cookies = sessionStore.readCookieHeader(origin)
                }
            ) {
                return NativeBoardCsvResponse(
                    0,
                    code = "SESSION_CHANGED"
                )
            }
            // verifyCookieHeader rechecks the scope, completeWithCookie performs the download, and
            // unavailable builds the INTERACTIVE_SESSION_REQUIRED reply.
            return dispatchNativeBoardCsvCookie(
                cookieHeader = cookies,
                verifyCookieHeader = {
                    sessionGate.applyIfCurrent(scope) {}
                },
                completeWithCookie = { cookieHeader ->
                    val connection = (URL(origin + path)
                        .openConnection() as HttpsURLConnection)
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 12_000
                    connection.readTimeout = 20_000
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Accept", "text/csv")
                    connection.setRequestProperty("Cache-Control", "no-store")
                    connection.setRequestProperty("X-Client-App", "android/0.2.5")
                    connection.setRequestProperty("Cookie", cookieHeader)
                    try {
                        // Rechecked just before responseCode, which is where HttpsURLConnection
                        // actually connects and sends.
                        if (!sessionGate.applyIfCurrent(scope) {}
                        ) return@dispatchNativeBoardCsvCookie NativeBoardCsvResponse(
                            0,
                            code = "SESSION_CHANGED"
                        )
                        // Redirects are disabled above, so a 3xx status ends here as a non-200
                        // reply, not a followed download.
                        val status = connection.responseCode
                        // Set-Cookie is matched case-insensitively because header names can arrive
                        // in any case. Null value lists become empty.
                        val setCookies = connection.headerFields
                            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
                            .values.flatMap { it.orEmpty() }
                        // A null from applySessionHeaders ends the download as SESSION_CHANGED
                        // before the body is read.
                        val headers = applySessionHeaders(
                            "GET",
                            path,
                            status,
                            setCookies,
                            scope
                        ) ?: return@dispatchNativeBoardCsvCookie NativeBoardCsvResponse(
                            0,
                            code = "SESSION_CHANGED"
                        )
                        // 401 maps to UNAUTHENTICATED and every other non-200 to
                        // CSV_EXPORT_UNAVAILABLE. The message can reflect a Retry-After delay.
                        if (status != 200) {
                            NativeBoardCsvResponse(
                                status,
                                code = if (status == 401) "UNAUTHENTICATED" else "CSV_EXPORT_UNAVAILABLE",
                                message = safeApiErrorMessage(
                                    null,
                                    status,
                                    null,
                                    retryAfterSeconds(connection.getHeaderField("Retry-After"))
                                )
                            )
                        } else {
                            val contentType = connection.getHeaderField("Content-Type")
                            // The download is capped at 25 MiB.
                            val bytes = connection.inputStream.use {
                                // 26_214_400 is 25 × 1,048,576 bytes. The reader receives this cap
                                // together with the stream, which use closes.
                                readNativeBoardCsvBytes(it, 26_214_400)
                            }
                            parseNativeBoardCsvDownload(status, contentType, bytes)
                        }.let { response ->
                            if (sessionGate.applyIfCurrent(headers.scope) {}
                            ) {
                                // The parsed or error reply is returned only while headers.scope
                                // is still current. Otherwise SESSION_CHANGED replaces it.
                                response
                            } else {
                                NativeBoardCsvResponse(
                                    0,
                                    code = "SESSION_CHANGED"
                                )
                            }
                        }
                    } finally {
                        // Disconnect runs on every exit from the connection block, including the
                        // labeled early returns.
                        connection.disconnect()
                    }
                },
                unavailable = {
                    NativeBoardCsvResponse(
                        0,
                        code = "INTERACTIVE_SESSION_REQUIRED",
                        message = "Sign in with your workspace session before using board CSV files."
                    )
                }
            )
        } catch (_: Exception) {
            // Any exception, including one from URL building or reading past the cap, collapses
            // into this reply, and no file is saved.
            return NativeBoardCsvResponse(
                0,
                code = "CSV_EXPORT_UNAVAILABLE",
                message = "The CSV download could not be verified within the native file limit. No file was saved."
            )
        } finally {
            // finish pairs with the successful begin and runs on every path after it, including
            // early returns and exceptions.
            sessionGate.finish(scope)
        }
    }

    internal fun executeNativeBoardTaskLifecycle(command: NativeBoardTaskLifecycleCommand): ApiResponse {
        val request = nativeBoardTaskLifecycleRequest(command)
        // Task lifecycle changes carry command.key as the idempotency key, like board shares and
        // meeting notes.
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    /**
     * cursor defaults to null, and is passed with includeArchived into nativeBoardsPath to build
     * the path.
     */
    internal fun getNativeBoards(includeArchived: Boolean, cursor: String? = null): ApiResponse =
        request("GET", nativeBoardsPath(includeArchived, cursor))

}
