/*
 * Builds one theme change for a native page from a captured snapshot and checks what the server
 * reports back. The constructor validates the snapshot and works out ahead of time the expected
 * saved theme and the rows that should change. `request` and `serialized` carry that work to the
 * server. `receipt` then accepts a response only if it matches those expectations, and records it.
 * `source` checks that the page still matches the snapshot, and `affected` checks that a later
 * fetch still shows the recorded result. When `lifetime` returns false, every check fails.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

class NativePageThemeCommand(
    val key: String,
    val snapshot: NativePageSlideSnapshot,
    val themeId: String,
    val keepBrandColour: Boolean,
    val draftId: String? = null,
    val draftRevision: Long? = null,
    private val lifetime: () -> Boolean = { true }
) {
    val body: String
    val serialized: String
    val savedTheme: String
    // Holds only the rows for which `nativePageThemeRowChange` gives a value, keyed by row id in
    // snapshot order. `receipt` requires the server's blocks in exactly this count and order.
    val changedRows: Map<String, String>
    // Set together by the first accepted receipt. Later receipts must match them, and `affected`
    // returns false until they are set.
    private var acknowledgedPage: String? = null
    private var acknowledgedRows: Map<String, String>? = null

    // Any failed `require` or JSON parse throws here, so a command only exists for a known theme,
    // a page id other than "pages", 1 to 100 rows and a baseline of at most 128 KiB in UTF-8.
    init {
        validateIdempotencyKey(key)
        require(themeId in NATIVE_PAGE_THEME_IDS)
        require(snapshot.original.id != "pages")
        JSONObject(snapshot.page).themePage()
        require(snapshot.rows.size in 1..100)
        require(snapshot.baseline.toByteArray(Charsets.UTF_8).size <= 128 * 1024)
        body = JSONObject()
            .put("theme_id", themeId)
            .put("keep_brand_colour", keepBrandColour)
            .toString()
        // Missing draft fields are written as JSON null, not left out.
        serialized = JSONObject()
            .put("key", key)
            .put("body", body)
            .put("baseline", snapshot.baseline)
            .put("draftId", draftId ?: JSONObject.NULL)
            .put("draftRevision", draftRevision ?: JSONObject.NULL)
            .toString()
        // This is the theme object the server is expected to store, and `receipt` compares the
        // returned theme with it.
        savedTheme = nativePageThemeApply(
            JSONObject(snapshot.page).getJSONObject("theme"), themeId, keepBrandColour
        ).toString()
        changedRows = snapshot.rows.mapNotNull { row ->
            nativePageThemeRowChange(row)?.let { row.id to it.toString() }
        }.toMap()
    }

    val request: PageRequest
        get() = PageRequest(
            "POST", "${pagePath(snapshot.original.id)}/theme", JSONObject(body)
        )

    val reviewLines: List<String>
        get() = listOf(
            "Original Page ${snapshot.original.id}, created ${snapshot.original.createdAt}.",
            "Theme: $themeId. " + if (keepBrandColour) {
                "Keep the saved brand colour."
            } else {
                "Use the theme colour; clear a present brand accent."
            },
            "${changedRows.size} sections change background or default hero following. " +
                "Text, settings, references and author backgrounds are preserved."
        )

    // Returns true only if a fresh fetch shows the same page creation and an identical baseline.
    // An unparseable response gives false.
    fun source(response: ApiResponse, recovering: Boolean): Boolean {
        if (!lifetime()) return false
        val current = parseNativePageThemeSnapshot(
            response, snapshot.original.workspaceId, snapshot.original.id, snapshot.actorId
        ) ?: return false
        return sameNativePageCreation(current.original, snapshot.original) &&
            current.baseline == snapshot.baseline
    }

    @Synchronized
    fun receipt(response: ApiResponse): String? = runCatching {
        require(lifetime() && response.status == 200)
        require(response.body?.opt("ok") == true)
        val data = response.body!!.getJSONObject("data")
        themeKeys(data, setOf("page", "blocks"))
        require(data.toString().toByteArray(Charsets.UTF_8).size <= 128 * 1024)
        val page = data.getJSONObject("page")
        page.themePage(true)
        val pageText = page.toString()
        // Theming must leave the authored content of the page unchanged.
        require(themePageAuthored(pageText) == themePageAuthored(snapshot.page))
        require(
            page.opt("updatedBy") == snapshot.actorId &&
                java.time.Instant.parse(page.getString("updatedAt")) >=
                java.time.Instant.parse(JSONObject(snapshot.page).getString("updatedAt"))
        )
        require(
            nativePageSlideJson(page.getJSONObject("theme")) ==
                nativePageSlideJson(JSONObject(savedTheme))
        )
        val blocks = data.getJSONArray("blocks")
        // A count check alone would miss reordering, so the ids are also compared in order below.
        require(blocks.length() == changedRows.size)
        val rows = (0 until blocks.length()).map { index ->
            parseNativePageSlideRow(blocks.getJSONObject(index), snapshot.original.id)
        }
        require(rows.map(NativePageSlideRow::id) == changedRows.keys.toList())
        for (row in rows) {
            val expected = JSONObject(changedRows.getValue(row.id))
            val actual = JSONObject(row.raw)
            require(
                java.time.Instant.parse(row.updatedAt) >=
                    java.time.Instant.parse(snapshot.rows.first { it.id == row.id }.updatedAt)
            )
            // Each changed row must carry the page's own timestamp. For example, a page at
            // 10:00:05 with a row at 10:00:04 is rejected.
            require(
                java.time.Instant.parse(row.updatedAt) ==
                    java.time.Instant.parse(page.getString("updatedAt"))
            )
            // The expected row holds the snapshot's old timestamp, so timestamps are dropped
            // before the content is compared.
            actual.remove("updatedAt")
            expected.remove("updatedAt")
            require(nativePageSlideJson(actual) == nativePageSlideJson(expected))
        }
        val rowIds = rows.associate { it.id to it.raw }
        // A repeated receipt is accepted only if it is identical to the first one. This makes
        // retries idempotent.
        require(
            acknowledgedPage == null || (
                themePageComparable(acknowledgedPage!!) == themePageComparable(pageText) &&
                    acknowledgedRows!!.mapValues { nativePageSlideJson(JSONObject(it.value)) } ==
                    rowIds.mapValues { nativePageSlideJson(JSONObject(it.value)) }
                )
        )
        acknowledgedPage = pageText
        acknowledgedRows = rowIds
        snapshot.original.id
    }.getOrNull()

    @Synchronized
    fun affected(response: ApiResponse): Boolean {
        if (!lifetime()) return false
        // There is no result to compare against until a receipt has been accepted.
        val page = acknowledgedPage ?: return false
        val rows = acknowledgedRows ?: return false
        val current = parseNativePageThemeSnapshot(
            response, snapshot.original.workspaceId, snapshot.original.id, snapshot.actorId
        ) ?: return false
        return sameNativePageCreation(current.original, snapshot.original) &&
            themePageComparable(current.page) == themePageComparable(page) &&
            current.rows.map { it.id } == snapshot.rows.map { it.id } &&
            current.rows.zip(snapshot.rows).all { (row, captured) ->
                nativePageSlideJson(JSONObject(row.raw)) ==
                    nativePageSlideJson(JSONObject(rows[captured.id] ?: captured.raw))
            }
    }
}
