/*
 * Checks, parses and gates page deletion commands. Every path runs the same pageDeleteRequest
 * check, so a command with a blank title, a bad timestamp or a non-canonical attempt id is never
 * parsed, started, confirmed or released.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

fun pageDeleteRequest(command: PageDeleteCommand): PageRequest {
    require(command.title.isNotBlank())
    // The result is unused; this line only throws on a malformed instant.
    Instant.parse(command.expectedUpdatedAt)
    // The round trip needs the lowercase hyphenated form, so an uppercase UUID parses here but
    // fails the comparison.
    require(UUID.fromString(command.attemptId).toString() == command.attemptId)
    return PageRequest("DELETE", pagePath(command.pageId), null)
}

fun parsePageDeleteCommand(json: String?): PageDeleteCommand? = runCatching {
    val json = requireNotNull(json)
    val source = JSONObject(json)
    // as? String rejects numbers and JSON null, so any missing or non-string field makes the whole
    // parse return null.
    val command = PageDeleteCommand(
        pageId = source.opt("pageId") as? String ?: error("pageId"),
        title = source.opt("title") as? String ?: error("title"),
        expectedUpdatedAt = source.opt("expectedUpdatedAt") as? String ?: error("expectedUpdatedAt"),
        attemptId = source.opt("attemptId") as? String ?: error("attemptId"),
    )
    pageDeleteRequest(command)
    command
}.getOrNull()

/**
 * Every condition must hold. An unknown custom-domain state blocks deletion, and so does a
 * published page with a non-empty custom domain.
 */
fun canStartPageDelete(
    command: PageDeleteCommand,
    page: NativePage?,
    fresh: Boolean,
    hasPending: Boolean,
): Boolean = fresh && !hasPending && page != null &&
    page.id == command.pageId && page.title == command.title &&
    page.updatedAt == command.expectedUpdatedAt && page.customDomainKnown &&
    !(page.status == "published" && !page.customDomain.isNullOrEmpty()) &&
    runCatching { pageDeleteRequest(command) }.isSuccess

fun pageDeleteReceiptConfirmed(response: ApiResponse, command: PageDeleteCommand): Boolean = runCatching {
    pageDeleteRequest(command)
    // getJSONObject throws when data is absent; runCatching turns that into false.
    response.isSuccess && response.body?.opt("ok") == true &&
        response.body?.getJSONObject("data")?.opt("deleted") == command.pageId
}.getOrDefault(false)

/**
 * This compares raw strings, so any difference in whitespace or key order blocks release.
 */
fun canReleasePageDelete(pendingJson: String?, reviewedJson: String?, enabled: Boolean, busy: Boolean): Boolean =
    enabled && !busy && pendingJson != null && reviewedJson == pendingJson &&
        parsePageDeleteCommand(pendingJson) != null
