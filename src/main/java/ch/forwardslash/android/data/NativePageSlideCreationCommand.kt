/*
 * Prepares and verifies one request that inserts a default section after a chosen row of a page.
 * The constructor checks the snapshot, kind, anchor and key, then fixes the POST body and a
 * serialized record of what was captured. After sending, receipt accepts the server's reply and
 * remembers the created row. affected then uses that row to confirm the reloaded page changed only
 * by that insertion, and source checks whether a reloaded page still matches the captured page and
 * anchor.
 */
package ch.forwardslash.android.data

import java.time.Instant
import org.json.JSONObject

class NativePageSlideCreationCommand(
    val snapshot: NativePageSlideSnapshot,
    val kind: String,
    val anchorId: String,
    val key: String,
) {
    val type: String
    val anchor: NativePageSlideRow
    val expectedConfig: String
    val ranks: NativePageCreationRanks
    val body: String
    val serialized: String
    /**
     * Set by the first accepted receipt, and every later receipt must describe the same row;
     * affected returns false while it is null.
     */
    private var acknowledged: NativePageSlideRow? = null

    init {
        // Any failed check in this block throws, so no command exists for an unknown kind, a
        // missing anchor or a malformed snapshot.
        type = requireNotNull(NATIVE_PAGE_KIND_STORAGE[kind])
        anchor = snapshot.rows.first { it.id == anchorId }
        expectedConfig = nativePageSlideCreationDefault(kind).toString()
        ranks = nativePageSlideCreationRanks(snapshot.rows, anchorId)
        validateIdempotencyKey(key)
        require(kind in NATIVE_PAGE_CREATION_KINDS)
        // The first row must be the only hero row.
        require(snapshot.rows.first().type == "hero" && snapshot.rows.count { it.type == "hero" } == 1)
        require(snapshot.original.workspaceId.isNotEmpty() && snapshot.actorId.isNotEmpty())
        body = JSONObject()
            .put("kind", kind)
            .put("afterBlockId", anchorId)
            .toString()
        // Embeds body as a string next to the key, page, actor, anchor creation times and
        // baseline.
        serialized = JSONObject()
            .put("key", key)
            .put("pageId", snapshot.original.id)
            .put("creation", snapshot.original.createdAt)
            .put("actor", snapshot.actorId)
            .put("anchor", anchorId)
            .put("anchorCreation", anchor.createdAt)
            .put("baseline", snapshot.baseline)
            .put("body", body)
            .toString()
    }

    val request: PageRequest
        get() = PageRequest(
            "POST",
            "${pagePath(snapshot.original.id)}/blocks",
            JSONObject(body),
        )

    val reviewLines: List<String>
        get() = listOf(
            "Create default $kind section after $anchorId (created ${anchor.createdAt}).",
            "Storage: $type; layout: ${JSONObject(expectedConfig).getString("layout")}; " +
                "background inherits the Page (null override).",
            "Form, booking and event defaults may need setup. This does not publish, assign " +
                "references or execute code.",
        )

    /**
     * Returns false for an unparseable response, a different page creation or a missing anchor;
     * the anchor's createdAt must match, and so must the baseline unless recovering is true.
     */
    fun source(response: ApiResponse, recovering: Boolean): Boolean {
        val parsed = parseNativePageSlideSnapshot(
            response,
            snapshot.original.workspaceId,
            snapshot.original.id,
            snapshot.actorId,
        ) ?: return false
        if (!sameNativePageCreation(snapshot.original, parsed.original)) return false
        val target = parsed.rows.firstOrNull { it.id == anchorId } ?: return false
        return target.createdAt == anchor.createdAt &&
            (recovering || parsed.baseline == snapshot.baseline)
    }

    // Validates the created block and returns the page id, or null if the response is not an acceptable receipt.
    @Synchronized
    fun receipt(response: ApiResponse): String? = runCatching {
        // opt must return exactly true, so a missing or non-boolean ok fails, and runCatching
        // turns every failure into null.
        require(response.isSuccess && response.body?.opt("ok") == true)
        val data = requireNotNull(response.body).getJSONObject("data")
        // data may hold only the block key.
        require(data.keys().asSequence().toSet() == setOf("block"))
        val row = parseNativePageSlideRow(data.getJSONObject("block"), snapshot.original.id)
        // The row must be new to the snapshot, carry the stored type for this kind and have no
        // background override.
        require(
            row.id !in snapshot.rows.map(NativePageSlideRow::id) &&
                row.type == type &&
                JSONObject(row.raw).isNull("background"),
        )
        // Called only so that an unparseable rank throws.
        nativePageCreationRank(row.rank)
        require(Instant.parse(row.updatedAt) >= Instant.parse(row.createdAt))
        require(
            parseNativePageSlide(row) != null &&
                nativePageSlideJson(row.config) == nativePageSlideJson(JSONObject(expectedConfig)),
        )
        // A failed comparison throws before the assignment, so acknowledged keeps the first row.
        acknowledged?.let { require(sameCreationRow(row, it)) }
        acknowledged = row
        snapshot.original.id
    }.getOrNull()

    // True only if the page holds the acknowledged row right after the anchor and every other row is unchanged.
    @Synchronized
    fun affected(response: ApiResponse): Boolean = runCatching {
        // Throws, and so yields false, until receipt has accepted a row.
        val inserted = requireNotNull(acknowledged)
        val parsed = parseNativePageSlideSnapshot(
            response,
            snapshot.original.workspaceId,
            snapshot.original.id,
            snapshot.actorId,
        ) ?: return@runCatching false
        if (!sameNativePageCreation(snapshot.original, parsed.original) ||
            parsed.authoredPage != snapshot.authoredPage ||
            parsed.rows.size != snapshot.rows.size + 1
        ) return@runCatching false
        val expectedIds = snapshot.rows.map(NativePageSlideRow::id).toMutableList()
        // For ids [h, a, b] with anchor a and new row n, the expected order is [h, a, n, b].
        expectedIds.add(expectedIds.indexOf(anchorId) + 1, inserted.id)
        if (parsed.rows.map(NativePageSlideRow::id) != expectedIds) return@runCatching false
        // Ranks are matched with compareTo, so only ordering equality counts, not object equality.
        if (nativePageCreationRank(inserted.rank).compareTo(nativePageCreationRank(ranks.inserted)) != 0) {
            return@runCatching false
        }
        parsed.rows.all { row ->
            if (row.id == inserted.id) return@all sameCreationRow(row, inserted)
            // Each other row must keep its authored content and its rank from ranks.original;
            // getValue throws for an id it lacks, which yields false.
            val source = snapshot.rows.first { it.id == row.id }
            creationRowAuthored(row) == creationRowAuthored(source) &&
                nativePageCreationRank(row.rank)
                    .compareTo(nativePageCreationRank(ranks.original.getValue(row.id))) == 0
        }
    }.getOrElse { false }
}
