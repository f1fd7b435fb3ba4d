/*
 * Validates one PATCH to a booking or event block on a native page, then checks server responses
 * against the result that patch should produce. The constructor tests the patch against the target
 * row, merges it into the block config and precomputes the request body and a serialized record.
 * receipt checks a success response and stores the rows it acknowledges. affected compares a later
 * snapshot with those stored rows, so it returns false until a receipt has succeeded. source and
 * every response check first call lifetime and fail when it returns false.
 */
package ch.forwardslash.android.data

import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

/**
 * Construction fails with IllegalArgumentException from require, or with JSONException, whenever
 * the patch is unusable.
 */
class NativePageBookingCommand @Throws(JSONException::class) constructor(
    val key: String,
    val snapshot: NativePageSlideSnapshot,
    val target: NativePageSlideRow,
    val patch: String,
    val selected: NativePageBookingChoice? = null,
    val draftId: String? = null,
    val draftRevision: Long? = null,
    private val lifetime: () -> Boolean = { true },
) {
    val savedConfig: String
    val body: String
    val serialized: String
    // The body string is parsed again on every access, so each call returns a new JSONObject.
    val request: PageRequest
        get() = PageRequest(
            method = "PATCH",
            path = pagePath(snapshot.original.id) + "/blocks/" +
                teamItemSegment(target.id),
            payload = JSONObject(body),
        )
    // The result is one header line, then one "field: value" line for each patched field, in
    // NATIVE_PAGE_BOOKING_FIELDS order.
    val reviewLines: List<String>
        get() = listOf(
            "Original ${parseNativePageSlide(target)?.kind} section ${target.id}; " +
                "created ${target.createdAt}; reviewed ${target.updatedAt}.",
        ) + NATIVE_PAGE_BOOKING_FIELDS.filter { JSONObject(patch).has(it) }
            .map { "$it: ${JSONObject(patch)[it]}" }

    init {
        validateIdempotencyKey(key)
        require(target in snapshot.rows)
        val kind = parseNativePageSlide(target)?.kind
        require(kind == "book" || kind == "event")
        val updates = JSONObject(patch)
        // An empty patch fails, and so does a key outside the booking fields.
        require(updates.length() > 0 && updates.keys().asSequence().all {
            it in NATIVE_PAGE_BOOKING_FIELDS
        })
        val updated = target.config
        // Every patched field must be a valid booking value that actually changes the config.
        updates.keys().asSequence().forEach { field ->
            bookingValue(field, updates[field])
            require(nativePageSlideJson(updated.opt(field)) !=
                nativePageSlideJson(updates[field]))
            updated.put(field, updates[field])
        }
        // A meetingTypeId that is absent, not a string or empty skips the choice check below.
        val updatedMeetingType = updates.opt("meetingTypeId") as? String
        if (!updatedMeetingType.isNullOrEmpty()) {
            // A new meeting type needs a published choice with the same id in the page's
            // workspace.
            require(selected != null && selected.id == updatedMeetingType &&
                selected.workspaceId == snapshot.original.workspaceId &&
                selected.status == "published")
        }
        // A supplied choice must be named by the patch. With selected id "m1" and a patch that
        // only sets another field, updatedMeetingType is null, null != "m1", and construction
        // fails.
        require(selected == null || updatedMeetingType == selected.id)
        val replacement = JSONObject(target.raw).put("config", updated).toString()
        // The merged row must still parse as a slide.
        require(parseNativePageSlide(target.copy(raw = replacement)) != null)
        savedConfig = updated.toString()
        // The body sends only the patched fields, not the merged config, together with the
        // target's updatedAt.
        body = JSONObject().put("config", JSONObject(patch))
            .put("expectedUpdatedAt", target.updatedAt).toString()
        // meetingCreation is written as JSON null when no choice was selected.
        serialized = JSONObject().put("key", key).put("body", body)
            .put("baseline", snapshot.baseline).put("blockId", target.id)
            .put("blockCreatedAt", target.createdAt)
            .put("meetingCreation", selected?.createdAt ?: JSONObject.NULL).toString()
    }

    fun choiceMatches(choices: List<NativePageBookingChoice>): Boolean {
        val expected = selected ?: return true
        // If two choices share the id, singleOrNull returns null and the match fails.
        val current = choices.filter { it.id == expected.id }.singleOrNull()
        return current != null && current.workspaceId == expected.workspaceId &&
            current.createdAt == expected.createdAt && current.status == "published"
    }

    @Synchronized
    fun receipt(response: ApiResponse): String? = runCatching {
        require(lifetime())
        val payload = response.body
        require(response.status == 200 && payload != null && payload.opt("ok") == true)
        val data = payload.getJSONObject("data")
        data.bookingKeys(setOf("block", "repointed"))
        val block = parseNativePageSlideRow(data.getJSONObject("block"), snapshot.original.id)
        val expected = parseNativePageSlide(block)
        // The block's updatedAt may be equal to the target's but not earlier.
        require(expected != null && block.id == target.id &&
            block.immutable == target.immutable &&
            nativePageSlideJson(block.config) ==
            nativePageSlideJson(JSONObject(savedConfig)) &&
            Instant.parse(block.updatedAt) >= Instant.parse(target.updatedAt))
        val repointedText = repointed()
        val supplied = data.getJSONArray("repointed")
        val repointed = List(supplied.length()) {
            parseNativePageSlideRow(supplied.getJSONObject(it), snapshot.original.id)
        }
        // Repointed rows must be unique and match exactly the expected incoming repairs.
        require(repointed.map { it.id }.toSet().size == repointed.size &&
            repointed.map { it.id }.toSet() == repointedText.keys)
        repointed.forEach { row ->
            val before = snapshot.rows.first { it.id == row.id }
            val changed = JSONObject(repointedText.getValue(row.id))
            require(row.immutable == before.immutable &&
                Instant.parse(row.updatedAt) >= Instant.parse(before.updatedAt) &&
                nativePageSlideJson(row.config) == nativePageSlideJson(changed))
        }
        val acknowledgedRows = listOf(block) + repointed
        // A repeated receipt must acknowledge the same rows as the first one.
        acknowledged?.let {
            require(it.map { row -> nativePageSlideJson(JSONObject(row.raw)) } ==
                acknowledgedRows.map { row -> nativePageSlideJson(JSONObject(row.raw)) })
        }
        acknowledged = acknowledgedRows
        snapshot.original.id
    }.getOrNull()

    // When recovering is true, a changed baseline is accepted, but the page creation and the
    // block's createdAt must still match.
    fun source(response: ApiResponse, recovering: Boolean): Boolean {
        if (!lifetime()) return false
        val evidence = parseNativePageSlideSnapshot(
            response,
            snapshot.original.workspaceId,
            snapshot.original.id,
            snapshot.actorId,
        ) ?: return false
        if (!sameNativePageCreation(snapshot.original, evidence.original)) return false
        val current = evidence.rows.singleOrNull { it.id == target.id }
        return current?.createdAt == target.createdAt &&
            (recovering || evidence.baseline == snapshot.baseline)
    }

    @Throws(JSONException::class)
    fun repointed(): Map<String, String> =
        nativePageSlideIncomingRepairs(snapshot, target, savedConfig)

    @Synchronized
    fun affected(response: ApiResponse): Boolean {
        if (!lifetime()) return false
        // Returns false until receipt has stored acknowledged rows.
        val acknowledgedRows = acknowledged ?: return false
        val evidence = parseNativePageSlideSnapshot(
            response,
            snapshot.original.workspaceId,
            snapshot.original.id,
            snapshot.actorId,
        ) ?: return false
        if (!sameNativePageCreation(evidence.original, snapshot.original) ||
            evidence.authoredPage != snapshot.authoredPage ||
            evidence.rows.size != snapshot.rows.size) return false
        // Every row must now equal its acknowledged version, or its original one if it was not written.
        return snapshot.rows.all { row ->
            val current = evidence.rows.firstOrNull { it.id == row.id } ?: return false
            nativePageSlideJson(JSONObject(current.raw)) ==
                nativePageSlideJson(JSONObject(acknowledgedRows.firstOrNull { it.id == row.id }?.raw ?: row.raw))
        }
    }

    // Only receipt sets this field. Both methods that touch it are synchronized on this instance.
    private var acknowledged: List<NativePageSlideRow>? = null
}
