/*
 * Validates and inspects page sections ("slides") that arrive as JSON from the API.
 * parseNativePageSlideSnapshot builds a snapshot by passing each block through
 * parseNativePageSlideRow, which checks the row's shape. parseNativePageSlide then checks a row's
 * version-2 config. The validators signal bad input by throwing through require, error or casts,
 * and the runCatching wrappers turn that into null. Path helpers read and write strings inside
 * slots, and the canonical JSON text lets the incoming-repair pass report only the slides it
 * actually changed.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal
import java.net.URI
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The touched list in a config may hold only these names, with at most seven entries.
 */
internal val NATIVE_PAGE_SLOT_NAMES = listOf("eyebrow", "heading", "text", "cta", "secondaryCta", "media", "items")

/**
 * Several kinds share one stored type (signup, email and contact all store as contact), so a row's
 * type alone cannot recover its kind.
 */
internal val NATIVE_PAGE_KIND_STORAGE = mapOf(
    "hero" to "hero",
    "text" to "text",
    "logos" to "logostrip",
    "testimonial" to "testimonials",
    "video" to "video",
    "photo" to "media",
    "signup" to "contact",
    "email" to "contact",
    "contact" to "contact",
    "book" to "calendar",
    "event" to "event",
    "closing" to "footer",
    "custom" to "blocks",
    "code" to "custom"
)

/**
 * parseNativePageSlide rejects a layout not listed for the config's kind.
 */
internal val NATIVE_PAGE_KIND_LAYOUTS = mapOf(
    "hero" to listOf("center", "left", "split", "poster"),
    "text" to listOf("left", "center", "columns", "list"),
    "logos" to listOf("row", "grid"),
    "testimonial" to listOf("single", "cards"),
    "video" to listOf("framed", "full"),
    "photo" to listOf("full", "split", "framed"),
    "signup" to listOf("center", "split"),
    "email" to listOf("center", "split"),
    "contact" to listOf("split", "center"),
    "book" to listOf("split", "center"),
    "event" to listOf("split", "center"),
    "closing" to listOf("center", "columns"),
    "custom" to listOf("center", "left", "split"),
    "code" to listOf("full")
)

/**
 * Slots each kind displays; custom and code show none, so every slot on them gets the retained
 * notice.
 */
private val nativePageKindSlots = mapOf(
    "hero" to setOf("eyebrow", "heading", "text", "cta", "secondaryCta", "media"),
    "text" to setOf("eyebrow", "heading", "text", "cta", "items"),
    "logos" to setOf("eyebrow", "heading", "items"),
    "testimonial" to setOf("eyebrow", "heading", "items"),
    "video" to setOf("eyebrow", "heading", "text", "media", "cta"),
    "photo" to setOf("eyebrow", "heading", "text", "media"),
    "signup" to setOf("eyebrow", "heading", "text", "cta", "media"),
    "email" to setOf("eyebrow", "heading", "text", "cta", "media"),
    "contact" to setOf("eyebrow", "heading", "text", "cta", "media"),
    "book" to setOf("eyebrow", "heading", "text", "media"),
    "event" to setOf("eyebrow", "heading", "text", "cta", "items", "media"),
    "closing" to setOf("heading", "text", "cta"),
    "custom" to emptySet(),
    "code" to emptySet()
)

/**
 * Throws for an unknown kind. A null result means the slot is shown; for example "media" on a text
 * slide gets the first notice, and "items" on a text slide in the "left" layout gets the second.
 */
internal fun nativePageSlideSlotNotice(kind: String, layout: String, name: String): String? {
    val slots = requireNotNull(nativePageKindSlots[kind])
    if (name !in slots) return "Retained from another kind; this kind does not show it."
    if (kind == "text" && name == "items" && layout != "list") return "Retained items; shown only in list layout."
    return null
}

internal fun nativePageSlideTrim(value: String): String {
    // Fixed set of whitespace characters stripped from both ends.
    fun space(char: Char) = char in '\t'..'\r' || char in '\u2000'..'\u200a' ||
        char in " \u00a0\u1680\u2028\u2029\u202f\u205f\u3000\ufeff"
    var start = 0
    var end = value.length
    while (start < end && space(value[start])) start += 1
    while (end > start && space(value[end - 1])) end -= 1
    return value.substring(start, end)
}

// Canonical JSON text with sorted object keys, used to compare configurations.
internal fun nativePageSlideJson(value: Any?, depth: Int = 0): String {
    // The depth limit makes deeply nested input fail with an exception instead of recursing
    // without bound.
    require(depth <= 64)
    return when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key) + ":" + nativePageSlideJson(value.get(key), depth + 1)
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { index ->
            nativePageSlideJson(value.get(index), depth + 1)
        }
        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Number -> {
            // Non-finite numbers fail; BigDecimal normalising makes 2, 2.0 and 2.00 all render as
            // "2", while 100 renders as "1E+2".
            require(value.toDouble().isFinite())
            BigDecimal(value.toString()).stripTrailingZeros().toString()
        }
        else -> error("Unsupported JSON value")
    }
}

/**
 * Any extra key or any missing required key fails, so passing the same set as both allowed and
 * required demands exactly those keys.
 */
internal fun slideKeys(row: JSONObject, allowed: Set<String>, required: Set<String> = emptySet()) {
    val keys = row.keys().asSequence().toSet()
    require(keys.all(allowed::contains) && keys.containsAll(required))
}

/**
 * A non-String, including JSON null, fails, as does text longer than the limit in UTF-16 units.
 */
internal fun slideText(value: Any?, limit: Int): String {
    val text = value as? String ?: error("text")
    require(text.length <= limit)
    return text
}

private fun slideId(value: Any?): String {
    val id = value as? String ?: error("id")
    require(id.matches(Regex("[A-Za-z0-9_-]{1,200}")))
    return id
}

/**
 * Instant.parse only validates the ISO-8601 form; the original string is returned unchanged.
 */
private fun slideDate(value: Any?): String {
    val date = value as? String ?: error("date")
    Instant.parse(date)
    return date
}

/**
 * Passes an empty value, a path with one leading slash, or an https URL with a host and no user
 * info; "//host/x" reaches URI, has no https scheme and fails, and malformed text makes URI throw.
 */
private fun slideUrl(value: Any?) {
    val url = nativePageSlideTrim(slideText(value, 2048))
    if (url.isEmpty()) return
    if (url.startsWith("/") && !url.startsWith("//")) return
    val uri = URI(url)
    require(uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null)
}

private fun slideCta(row: JSONObject) {
    // The label must be at most 80 characters and already trimmed.
    slideKeys(row, setOf("label", "target"), setOf("label", "target"))
    val label = slideText(row.opt("label"), 80)
    require(label == nativePageSlideTrim(label))
    val target = row.getJSONObject("target")
    slideKeys(target, setOf("kind", "value"), setOf("kind", "value"))
    val kind = target.getString("kind")
    require(kind in setOf("next", "slide", "url", "form", "book", "email", "phone"))
    val value = slideText(target.opt("value"), 2048)
    require(value == nativePageSlideTrim(value))
    // The value is checked only when non-empty, so an empty value passes for every kind; "next"
    // accepts any value, and a phone must be 6 to 30 digits, spaces, parentheses or hyphens with
    // an optional leading plus.
    if (value.isNotEmpty()) when (kind) {
        "next" -> Unit
        "url" -> slideUrl(value)
        "book", "form", "slide" -> slideId(value)
        "email" -> require(value.matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")))
        "phone" -> require(value.matches(Regex("\\+?[0-9 ()-]{6,30}")))
    }
}

/**
 * Allows up to 24 items. Each may use only the listed keys; image and href must pass the URL
 * check, text may be 20000 characters and the rest 300, and an empty item passes.
 */
private fun slideItems(items: JSONArray) {
    require(items.length() <= 24)
    for (index in 0 until items.length()) {
        val item = items.getJSONObject(index)
        slideKeys(item, setOf("title", "text", "meta", "value", "image", "href"))
        for (key in item.keys()) if (key in setOf("image", "href")) slideUrl(item.opt(key)) else slideText(item.opt(key), if (key == "text") 20000 else 300)
    }
}

private fun slideMedia(row: JSONObject) {
    // kind and url are required; the other keys are checked only when present.
    slideKeys(row, setOf("kind", "url", "assetId", "alt", "poster", "source", "focalX", "focalY"), setOf("kind", "url"))
    require(row.opt("kind") in setOf("image", "video"))
    slideUrl(row.opt("url"))
    if (row.has("assetId")) slideText(row.opt("assetId"), 200)
    if (row.has("alt")) slideText(row.opt("alt"), 300)
    if (row.has("poster")) slideUrl(row.opt("poster"))
    if (row.has("source")) require(row.opt("source") in setOf("blob", "youtube", "vimeo", "loom"))
    for (focal in listOf("focalX", "focalY")) if (row.has(focal)) {
        // A non-numeric focal value fails the cast; the range 0 to 100 is inclusive and compared
        // as BigDecimal.
        val value = row.get(focal) as Number
        require(BigDecimal(value.toString()) in BigDecimal.ZERO..BigDecimal(100))
    }
}

/**
 * Throws rather than returning null; parseNativePageSlideSnapshot's runCatching absorbs the
 * failure.
 */
internal fun parseNativePageSlideRow(raw: JSONObject, pageId: String): NativePageSlideRow {
    val keys = setOf("id", "pageId", "type", "rank", "config", "background", "createdAt", "updatedAt")
    // Requires exactly these eight keys.
    slideKeys(raw, keys, keys)
    require(raw.opt("pageId") == pageId && raw.getString("type") in PAGE_BLOCK_TYPES)
    // A numeric rank fails the cast; the string must be 1 to 64 characters and parse as a decimal,
    // such as "1.5".
    val rank = raw.get("rank") as String
    require(rank.length in 1..64)
    BigDecimal(rank)
    raw.getJSONObject("config")
    if (!raw.isNull("background")) raw.getJSONObject("background")
    // Called only for its checks, so nesting deeper than 64 or a non-finite number anywhere
    // rejects the row.
    nativePageSlideJson(raw)
    return NativePageSlideRow(slideId(raw.opt("id")), pageId, raw.getString("type"), slideDate(raw.opt("createdAt")), slideDate(raw.opt("updatedAt")), rank, raw.toString())
}

/**
 * Returns null when any check or cast fails.
 */
internal fun parseNativePageSlide(row: NativePageSlideRow): NativePageSlide? = runCatching {
    checkPageDocumentV2Config(row.config)
    // v must equal 2 numerically, so 2 and 2.0 both pass.
    require(BigDecimal((row.config.get("v") as Number).toString()).compareTo(BigDecimal(2)) == 0)
    val kind = row.config.getString("kind")
    // The kind must match the stored type, except that testimonial may also be stored as quote.
    require(NATIVE_PAGE_KIND_STORAGE[kind] == row.type || (kind == "testimonial" && row.type == "quote"))
    val layout = row.config.getString("layout")
    require(layout in requireNotNull(NATIVE_PAGE_KIND_LAYOUTS[kind]))
    val slots = row.config.getJSONObject("slots")
    // A null cta or media slot is skipped, but a present items slot must be an array.
    for (slot in listOf("cta", "secondaryCta")) if (slots.has(slot) && !slots.isNull(slot)) slideCta(slots.getJSONObject(slot))
    if (slots.has("media") && !slots.isNull("media")) slideMedia(slots.getJSONObject("media"))
    if (slots.has("items")) slideItems(slots.getJSONArray("items"))
    if (row.config.has("touched")) {
        val touched = row.config.getJSONArray("touched")
        require(touched.length() <= 7)
        // Duplicate entries are not rejected.
        for (index in 0 until touched.length()) require(touched.get(index) in NATIVE_PAGE_SLOT_NAMES)
    }
    if (row.config.has("role")) require(row.config.opt("role") in setOf("opener", "story", "logos", "proof", "media", "agenda", "action", "closing", "free"))
    // A hero slide may not carry the hidden key at all, even as false.
    if (row.config.has("hidden")) require(kind != "hero" && row.config.opt("hidden") is Boolean)
    if (row.config.has("parked")) {
        val parked = row.config.getJSONObject("parked")
        // Allows at most four parked entries, each keyed by a block type and holding an object.
        require(parked.length() <= 4 && parked.toString().length <= 20000)
        for (type in parked.keys()) {
            require(type in PAGE_BLOCK_TYPES)
            parked.getJSONObject(type)
        }
    }
    // Custom slides must carry a blocks array, and code slides an html string of at most 20000
    // characters.
    if (kind == "custom") row.config.getJSONArray("blocks")
    if (kind == "code") slideText(row.config.opt("html"), 20000)
    NativePageSlide(row, kind, layout)
}.getOrNull()

/**
 * Returns the snapshot only when an authority exists, its actor and workspace match the
 * snapshot's, and the page creation matches actual; otherwise it returns null.
 */
internal fun visibleNativePageSlideSnapshot(
    snapshot: NativePageSlideSnapshot?,
    authority: NativeWorkspaceAuthority?,
    actual: NativePageOriginal?
) = snapshot?.takeIf { authority?.actorId == it.actorId && authority.workspaceId == it.original.workspaceId && sameNativePageCreation(it.original, actual) }

internal fun parseNativePageSlideSnapshot(
    response: ApiResponse,
    workspaceId: String,
    pageId: String,
    actorId: String
): NativePageSlideSnapshot? = runCatching {
    // Returns null on any failure, so a single bad row discards the whole snapshot.
    val original = requireNotNull(parseNativePageOriginal(response, workspaceId, pageId))
    slideId(actorId)
    val data = response.body!!.getJSONObject("data")
    val blocks = data.getJSONArray("blocks")
    val rows = (0 until blocks.length()).map { parseNativePageSlideRow(blocks.getJSONObject(it), pageId) }
    // An empty block list fails, because firstOrNull gives null; there must be exactly one hero
    // and it must come first.
    require(rows.firstOrNull()?.type == "hero" && rows.count { it.type == "hero" } == 1)
    require(rows.map(NativePageSlideRow::id).toSet().size == rows.size)
    NativePageSlideSnapshot(original, actorId, data.getJSONObject("page").toString(), rows)
}.getOrNull()

/**
 * Walks objects by key and arrays by numeric index, for example ["items", "0", "title"]; a missing
 * key, a non-numeric index or a non-string result throws.
 */
internal fun nativePageSlideValue(slots: JSONObject, path: List<String>): String {
    var value: Any? = slots
    for (key in path) value = when (value) {
        is JSONObject -> value.get(key)
        is JSONArray -> value.get(key.toInt())
        else -> error("path")
    }
    return value as String
}

/**
 * The container reached must be an object, so the path cannot end at an array index; an empty path
 * throws at path.last().
 */
internal fun nativePageSlideSet(slots: JSONObject, path: List<String>, text: String) {
    var value: Any? = slots
    for (key in path.dropLast(1)) value = when (value) {
        is JSONObject -> value.get(key)
        is JSONArray -> value.get(key.toInt())
        else -> error("path")
    }
    (value as JSONObject).put(path.last(), text)
}

/**
 * Lists the page line, then one line per row for the first 100 rows. When a config does not parse,
 * the row's type stands in for the kind, and a string heading is added, cut to 600 characters.
 */
internal fun nativePageSlideSourceSummary(snapshot: NativePageSlideSnapshot): List<String> {
    val lines = mutableListOf<String>()
    val page = JSONObject(snapshot.page)
    lines += "Current Page: " + page.getString("title").take(300) + " (" + snapshot.original.id + "); " + page.getString("status")
    for (row in snapshot.rows.take(100)) {
        val slide = parseNativePageSlide(row)
        lines += "Section ${row.id}; created ${row.createdAt}; ${slide?.kind ?: row.type}" + (slide?.let { " / ${it.layout}" } ?: "")
        (slide?.config?.getJSONObject("slots")?.opt("heading") as? String)?.let { lines += it.take(600) }
    }
    if (snapshot.rows.size > 100) lines += "Only the first 100 section labels are shown; verification used the complete source."
    return lines
}

// Retargets form/book buttons on other slides that point at the target slide when its new kind cannot serve them;
// returns the changed configs by slide id.
internal fun nativePageSlideIncomingRepairs(snapshot: NativePageSlideSnapshot, target: NativePageSlideRow, savedConfig: String): Map<String, String> {
    val saved = JSONObject(savedConfig)
    val kind = saved.getString("kind")
    // True when the saved blocks include a block of type "form"; only the custom kind uses it.
    val hasForm = saved.optJSONArray("blocks").let { blocks -> blocks != null && (0 until blocks.length()).any { blocks.getJSONObject(it).opt("type") == "form" } }
    return snapshot.rows.filter { it.id != target.id }.mapNotNull { row ->
        val config = row.config
        val before = nativePageSlideJson(config)
        // Only a numeric v equal to 2 takes the v2 branch; a missing v or a string v is treated as
        // legacy.
        val v2 = (config.opt("v") as? Number)?.toString()?.toBigDecimalOrNull()?.compareTo(BigDecimal(2)) == 0
        if (v2) {
            val slots = config.optJSONObject("slots")
            fun repair(value: Any?) {
                if (value !is JSONObject) return
                val targetValue = value.optJSONObject("target") ?: return
                if (targetValue.opt("value") != target.id) return
                // For example, if another slide's button has target {kind: "form", value:
                // target.id} and the target is now "video", the form is unsafe, so the button is
                // retargeted to kind "slide" with the same id.
                val safe = when (targetValue.opt("kind")) {
                    "form" -> kind in setOf("signup", "email", "contact") || (kind == "custom" && hasForm)
                    "book" -> kind in setOf("book", "event")
                    else -> true
                }
                if (!safe) value.put("target", JSONObject().put("kind", "slide").put("value", target.id))
            }
            repair(slots?.opt("cta"))
            repair(slots?.opt("secondaryCta"))
            val blocks = config.optJSONArray("blocks")
            // Only blocks of type "button" have their cta checked.
            if (blocks != null) for (index in 0 until blocks.length()) {
                val block = blocks.getJSONObject(index)
                if (block.opt("type") == "button") repair(block.opt("cta"))
            }
        } else {
            // Legacy configs keep buttons in cta and a ctas array, and they retarget with kind
            // "scroll" instead of "slide".
            fun repairV1(value: Any?) {
                if (value !is JSONObject) return
                val targetValue = value.optJSONObject("target") ?: return
                if (targetValue.opt("value") != target.id) return
                val safe = when (targetValue.opt("kind")) {
                    "form" -> kind in setOf("signup", "email", "contact") || (kind == "custom" && hasForm)
                    "book" -> kind in setOf("book", "event")
                    else -> true
                }
                if (!safe) value.put("target", JSONObject().put("kind", "scroll").put("value", target.id))
            }
            repairV1(config.opt("cta"))
            val legacy = config.optJSONArray("ctas")
            if (legacy != null) for (index in 0 until legacy.length()) repairV1(legacy.opt(index))
        }
        // Comparing canonical text from before and after limits the map to rows that were actually
        // modified; the target row was excluded earlier.
        if (nativePageSlideJson(config) != before) row.id to config.toString() else null
    }.toMap()
}
