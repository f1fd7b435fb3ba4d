/*
 * A Form as read with its backing page (and, for a retry, its latest submissions). identity names
 * the workspace, actor, page and Form; baseline is the canonical text of the Form and page, so
 * any change to either alters it; sameCreation holds while the page and the Form's row are the
 * same creations.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class NativeFormSource(
    val detail: NativeFormDetail,
    val page: NativePageSlideSnapshot,
    val submissions: List<NativeFormSubmission>?,
) {
    val identity: String get() = listOf(page.original.workspaceId, page.actorId, page.original.id, detail.id).joinToString(":")

    /** The page row that holds this Form. */
    val block: NativePageSlideRow get() = page.rows.single { it.id == detail.id }

    val baseline: String get() = nativeFormJson(JSONObject().put("form", detail.json).put("page", JSONObject(page.baseline)))

    fun sameCreation(other: NativeFormSource): Boolean = identity == other.identity &&
        page.original.createdAt == other.page.original.createdAt && block.createdAt == other.block.createdAt
}

/** One submission row of a Form; raw is the row as read. */
data class NativeFormSubmission(val id: String, val submittedAt: String, val raw: String) {
    val notification: JSONObject get() = JSONObject(raw).getJSONObject("notification")

    /** The same original submission: its id, time and answers (its delivery state may move on). */
    fun sameOriginal(other: NativeFormSubmission): Boolean = id == other.id && submittedAt == other.submittedAt &&
        nativeFormJson(JSONObject(raw)["values"]) == nativeFormJson(JSONObject(other.raw)["values"])
}
