/*
 * Checks a single edit to one slide section of a native page, builds the request for it and then
 * checks the server's answer. The constructor replays the saved config onto the target row and
 * works out the patch that should result. It refuses the command unless the given patch and saved
 * config match that result exactly, and it then fixes `body` and `serialized`. After the request,
 * `receipt` checks the returned block and the redirected rows against `repointed()` and stores
 * them as `acknowledged`. `affected` later compares a fresh snapshot with those stored rows, and
 * `source` decides whether a fetched snapshot still matches this page and section.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Any failed `require` throws `IllegalArgumentException` and bad JSON throws `JSONException`, so
 * an instance exists only for an edit that passed every check below.
 */
class NativePageSlideCommand @Throws(JSONException::class) internal constructor(
    val key: String,
    val snapshot: NativePageSlideSnapshot,
    val target: NativePageSlideRow,
    val patch: String,
    val savedConfig: String
) {
    val body: String
    val serialized: String
    /**
     * Stays null until the first successful `receipt`; `affected` returns false while it is null,
     * and later receipts must reproduce it exactly.
     */
    private var acknowledged: List<NativePageSlideRow>? = null

    init {
        validateIdempotencyKey(key)
        require(target in snapshot.rows)
        val slide = requireNotNull(parseNativePageSlide(target))
        require(slide.editable)
        val patchJson = JSONObject(patch)
        slideKeys(patchJson, setOf("slots", "layout"))
        // A patch with no keys is rejected.
        require(patchJson.length() > 0)
        val targetConfig = target.config
        val editedConfig = target.config
        val savedJson = JSONObject(savedConfig)
        val editedSlots = editedConfig.getJSONObject("slots")
        val savedSlots = savedJson.getJSONObject("slots")
        // Only the slide's editable paths are copied from the saved slots, so a change anywhere
        // else in the saved config fails the equality check further down.
        slide.paths.forEach { path ->
            val edited = nativePageSlideValue(savedSlots, path)
            // Limit handed to `slideText`: 80 for a path ending in "label", 20000 for one ending
            // in "text", and 300 for anything else.
            slideText(edited, if (path.last() == "label") 80 else if (path.last() == "text") 20000 else 300)
            // A label must already equal its trimmed form; it is not trimmed here.
            if (path.last() == "label") require(nativePageSlideTrim(edited) == edited)
            nativePageSlideSet(editedSlots, path, edited)
        }
        val layout = savedJson.getString("layout")
        // The layout must be one listed for the slide's kind; a kind with no entry fails
        // `requireNotNull`.
        require(layout in requireNotNull(NATIVE_PAGE_KIND_LAYOUTS[slide.kind]))
        editedConfig.put("layout", layout)
        // Slot names whose JSON differs between the target's stored slots and the edited slots.
        val slotFields = NATIVE_PAGE_SLOT_NAMES.filter {
            nativePageSlideJson(targetConfig.getJSONObject("slots").opt(it)) != nativePageSlideJson(editedSlots.opt(it))
        }
        val expectedPatch = JSONObject()
        // `slots` and `touched` change only when at least one slot differs. `touched` becomes the
        // union of the old marks and the changed slots, in `NATIVE_PAGE_SLOT_NAMES` order, so an
        // old mark on a later slot plus a newly changed earlier slot lists the earlier slot first.
        if (slotFields.isNotEmpty()) {
            expectedPatch.put(
                "slots",
                JSONObject().also { changed ->
                    slotFields.forEach { changed.put(it, editedSlots.get(it)) }
                }
            )
            val marks = targetConfig.optJSONArray("touched")
            val current = if (marks == null) emptyList() else (0 until marks.length()).map(marks::getString)
            editedConfig.put(
                "touched",
                JSONArray(NATIVE_PAGE_SLOT_NAMES.filter { it in current || it in slotFields })
            )
        }
        // Layout goes into the expected patch only when it differs from the target's current
        // layout.
        if (targetConfig.getString("layout") != layout) expectedPatch.put("layout", layout)
        // The caller's patch must equal the derived one, and the saved config must equal the
        // replayed config; otherwise construction fails.
        require(
            nativePageSlideJson(expectedPatch) == nativePageSlideJson(patchJson) &&
                nativePageSlideJson(editedConfig) == nativePageSlideJson(savedJson)
        )
        // Confirms the row, with its config replaced by the saved one, still parses as a native
        // page slide.
        val editedRow = JSONObject(target.raw).put("config", savedJson).toString()
        require(parseNativePageSlide(target.copy(raw = editedRow)) != null)
        // Sends the patch together with the target's `updatedAt` as `expectedUpdatedAt`.
        body = JSONObject()
            .put("config", JSONObject(patch))
            .put("expectedUpdatedAt", target.updatedAt)
            .toString()
        serialized = JSONObject()
            .put("key", key)
            .put("pageId", snapshot.original.id)
            .put("blockId", target.id)
            .put("creation", target.createdAt)
            .put("baseline", snapshot.baseline)
            .put("body", body)
            .toString()
    }

    /**
     * PATCH to the target block under the page path, built from the fixed `body`.
     */
    val request: PageRequest
        get() = PageRequest(
            "PATCH",
            "${pagePath(snapshot.original.id)}/blocks/${teamItemSegment(target.id)}",
            JSONObject(body)
        )

    /**
     * Gives a header line, a layout line only when the patch has "layout", then one line per
     * patched slot in `NATIVE_PAGE_SLOT_NAMES` order, with text cut to 600 characters.
     */
    val reviewLines: List<String>
        get() = JSONObject(patch).let { patchJson ->
            listOf("Original section ${target.id}; created ${target.createdAt}; reviewed ${target.updatedAt}.") +
                patchJson.optString("layout").takeIf { patchJson.has("layout") }?.let { "Requested layout: $it" }.orEmpty()
                .let { if (it.isEmpty() && !patchJson.has("layout")) emptyList() else listOf(it) } +
                patchJson.optJSONObject("slots")?.let { slots ->
                    NATIVE_PAGE_SLOT_NAMES.mapNotNull { field ->
                        if (!slots.has(field)) return@mapNotNull null
                        // Arrays are reported only by their length, and objects only by their
                        // label or "preserved".
                        when (val value = slots.get(field)) {
                            is String -> "$field: ${value.take(600)}"
                            is JSONArray -> "$field: ${value.length()} preserved-order rows"
                            is JSONObject -> "$field label: ${(value.opt("label") as? String)?.take(600) ?: "preserved"}"
                            else -> "$field changed"
                        }
                    }
                }.orEmpty()
        }

    /**
     * True only when the response parses for the same workspace, page and actor, and the page
     * creation matches. The target row must also still have the same `createdAt`, and the baseline
     * must be unchanged unless `recovering` is true.
     */
    fun source(response: ApiResponse, recovering: Boolean): Boolean {
        val parsed = parseNativePageSlideSnapshot(
            response,
            snapshot.original.workspaceId,
            snapshot.original.id,
            snapshot.actorId
        ) ?: return false
        if (!sameNativePageCreation(snapshot.original, parsed.original)) return false
        val current = parsed.rows.find { it.id == target.id }
        return current?.createdAt == target.createdAt &&
            (recovering || parsed.baseline == snapshot.baseline)
    }

    @Throws(JSONException::class)
    fun repointed(): Map<String, String> {
        val nextConfig = JSONObject(savedConfig)
        val kind = nextConfig.getString("kind")
        val blocks = nextConfig.optJSONArray("blocks")
        // A "custom" kind supports form actions only when one of its blocks has type "form".
        val hasForm = blocks != null && (0 until blocks.length())
            .any { blocks.getJSONObject(it).opt("type") == "form" }

        // Redirects an action aimed at the edited section when its new kind no longer supports that action.
        fun change(scrollOnly: Boolean, value: Any?) {
            if (value !is JSONObject) return
            val action = value.optJSONObject("target") ?: return
            val type = action.opt("kind")
            // Only actions aimed at this section with kind "form" or "book" are checked.
            if (action.opt("value") != target.id || type !in setOf("form", "book")) return
            val supported = if (type == "form") {
                kind in setOf("signup", "email", "contact") || kind == "custom" && hasForm
            } else {
                kind in setOf("book", "event")
            }
            // Unsupported actions are rewritten to "scroll" on rows without version 2 and to
            // "slide" on version 2 rows, still pointing at this section.
            if (!supported) {
                value.put(
                    "target",
                    JSONObject().put("kind", if (scrollOnly) "scroll" else "slide").put("value", target.id)
                )
            }
        }

        val result = LinkedHashMap<String, String>()
        // The edited section itself is never rewritten; the result maps every other changed row id
        // to its new config, in snapshot order.
        snapshot.rows.filterNot { it.id == target.id }.forEach { row ->
            val config = row.config
            val original = nativePageSlideJson(config)
            // Compared as BigDecimal, so a stored 2.0 gives "2.0", which `compareTo` treats as
            // equal to 2 and therefore as version 2.
            val version = (config.opt("v") as? Number)?.toString()?.toBigDecimalOrNull()
            if (version != null && version.compareTo(BigDecimal(2)) == 0) {
                val slots = config.optJSONObject("slots")
                change(false, slots?.opt("cta"))
                change(false, slots?.opt("secondaryCta"))
                config.optJSONArray("blocks")?.let { list ->
                    (0 until list.length())
                        .map(list::getJSONObject)
                        .filter { it.opt("type") == "button" }
                        .forEach { change(false, it.opt("cta")) }
                }
            } else {
                change(true, config.opt("cta"))
                config.optJSONArray("ctas")?.let { list ->
                    (0 until list.length())
                        .forEach { change(true, list.opt(it)) }
                }
            }
            // Rows are compared by their canonical JSON, so only rows that really changed are
            // returned.
            if (nativePageSlideJson(config) != original) result[row.id] = config.toString()
        }
        return result
    }

    /**
     * Synchronized with `affected`. Any failed check or parse becomes null through `runCatching`,
     * and success returns the page id.
     */
    @Synchronized
    fun receipt(response: ApiResponse): String? = runCatching {
        require(response.isSuccess && response.body?.opt("ok") == true)
        val data = response.body!!.getJSONObject("data")
        // `data` must hold exactly "block" and "repointed".
        slideKeys(data, setOf("block", "repointed"), setOf("block", "repointed"))
        val block = parseNativePageSlideRow(data.getJSONObject("block"), snapshot.original.id)
        require(
            parseNativePageSlide(block) != null &&
                block.id == target.id &&
                block.immutable == target.immutable &&
                nativePageSlideJson(block.config) == nativePageSlideJson(JSONObject(savedConfig)) &&
                Instant.parse(block.updatedAt) >= Instant.parse(target.updatedAt)
        )
        val expected = repointed()
        val repointedArray = data.getJSONArray("repointed")
        val repointed = (0 until repointedArray.length())
            .map { index -> parseNativePageSlideRow(repointedArray.getJSONObject(index), snapshot.original.id) }
        // Repointed ids must be unique and must match the keys of `repointed()` exactly, so the
        // `first` lookup below always finds its row.
        require(repointed.map { it.id }.toSet().size == repointed.size && repointed.map { it.id }.toSet() == expected.keys)
        repointed.forEach { row ->
            val source = snapshot.rows.first { it.id == row.id }
            require(
                row.immutable == source.immutable &&
                    Instant.parse(row.updatedAt) >= Instant.parse(source.updatedAt)
            )
            require(nativePageSlideJson(row.config) == nativePageSlideJson(JSONObject(requireNotNull(expected[row.id]))))
        }
        val rows = listOf(block) + repointed
        // A repeated receipt succeeds only if it returns the same rows, in the same order and with
        // the same raw JSON, as the first one.
        acknowledged?.let {
            require(
                it.map { row -> nativePageSlideJson(JSONObject(row.raw)) } ==
                    rows.map { row -> nativePageSlideJson(JSONObject(row.raw)) }
            )
        }
        acknowledged = rows
        snapshot.original.id
    }.getOrNull()

    @Synchronized
    fun affected(response: ApiResponse): Boolean {
        val rows = acknowledged ?: return false
        val parsed = parseNativePageSlideSnapshot(
            response,
            snapshot.original.workspaceId,
            snapshot.original.id,
            snapshot.actorId
        ) ?: return false
        return sameNativePageCreation(parsed.original, snapshot.original) &&
            parsed.authoredPage == snapshot.authoredPage &&
            parsed.rows.size == snapshot.rows.size &&
            snapshot.rows.all { original ->
                val current = parsed.rows.find { it.id == original.id }
                current != null && nativePageSlideJson(JSONObject(current.raw)) ==
                    nativePageSlideJson(JSONObject((rows.find { it.id == original.id } ?: original).raw))
            }
    }
}
