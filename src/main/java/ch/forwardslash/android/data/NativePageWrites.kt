/*
 * Turns a page detail response into a NativePageOriginal, or null if any check or lookup fails,
 * and compares creation identity.
 */
package ch.forwardslash.android.data

import java.time.Instant

import org.json.JSONObject

internal fun parseNativePageOriginal(
    response: ApiResponse, workspaceId: String, pageId: String,
): NativePageOriginal? = runCatching {
    require(parseNativePageDetail(response, pageId) != null)
    val root = response.body!!
    val data = root.getJSONObject("data")
    val page = data.getJSONObject("page")
    // The ids are compared as raw values, so an id that is not a string fails the check.
    require(page.opt("organizationId") == workspaceId && page.opt("id") == pageId)
    val createdAt = page["createdAt"] as String
    // The time is parsed only to check its format; the original string is what gets stored.
    Instant.parse(createdAt)
    val document = JSONObject()
        .put("page", page).put("blocks", data.getJSONArray("blocks")).toString()
    NativePageOriginal(pageId, workspaceId, createdAt, pageDocumentFingerprint(document))
}.getOrNull()

internal fun sameNativePageCreation(a: NativePageOriginal?, b: NativePageOriginal?): Boolean =
    a != null && b != null && a.id == b.id && a.workspaceId == b.workspaceId &&
        a.createdAt == b.createdAt
