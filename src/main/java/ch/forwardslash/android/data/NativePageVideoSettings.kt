/*
 * Decides whether a video slide row's JSON config can be edited natively by checking it strictly.
 * Any failed requirement, cast or JSON lookup throws inside runCatching and becomes false. The
 * entry check tests the row, then bounds the config's size, nesting and numbers, its top-level
 * keys and its version. It then walks each slot through the shared helpers videoKeys, videoText,
 * videoCta and videoMedia, with every link going through nativePageVideoUrl. No state is shared
 * between calls.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Optional top-level keys that must hold Booleans when present.
 */
val NATIVE_PAGE_VIDEO_FLAGS = listOf("autoplay", "controls", "personalSlot")

/**
 * Returns true only when every step below passes, and never throws.
 */
fun nativePageVideoSettingsEditable(row: NativePageSlideRow): Boolean = runCatching {
    require(row.type == "video")
    require(row.id !in setOf("pages", "blocks") && row.pageId != "pages")
    val config = row.config
    // Caps the serialized size before the recursive walk in videoFinite runs.
    require(config.toString().length <= 131_072)
    videoFinite(config)
    videoKeys(config, setOf("v", "kind", "layout", "slots", "touched", "role", "parked", "blocks", "hidden") + NATIVE_PAGE_VIDEO_FLAGS, setOf("v", "kind", "layout", "slots"))
    // Compares by value through BigDecimal, so 2 and 2.0 both pass, while a string "2" fails the
    // Number cast.
    require((config.get("v") as Number).toString().toBigDecimal().compareTo(BigDecimal(2)) == 0)
    require(config.opt("kind") == "video")
    require(config.opt("layout") in setOf("framed", "full"))
    NATIVE_PAGE_VIDEO_FLAGS.forEach { require(!config.has(it) || config.get(it) is Boolean) }
    // parseNativePageSlide must also produce a non-null result for the same row.
    requireNotNull(parseNativePageSlide(row))
    val slots = config.getJSONObject("slots")
    videoKeys(slots, NATIVE_PAGE_SLOT_NAMES.toSet())
    listOf("eyebrow", "heading").forEach { if (slots.has(it)) videoText(slots.opt(it), 300) }
    // Body text may run to 20,000 characters but may not contain <, > or &.
    if (slots.has("text")) videoText(slots.opt("text"), 20_000).also { require(it.none { c -> c in "<>&" }) }
    listOf("cta", "secondaryCta").forEach { if (slots.has(it) && !slots.isNull(it)) videoCta(slots.getJSONObject(it)) }
    if (slots.has("media") && !slots.isNull("media")) videoMedia(slots.getJSONObject("media"))
    // Allows at most 24 items, and each one must be an object. Keys "image" and "href" are limited
    // to 2,048 characters and must pass nativePageVideoUrl with no provider. "text" may reach
    // 20,000 characters, and every other key 300.
    if (slots.has("items")) slots.getJSONArray("items").let { items ->
        require(items.length() <= 24)
        for (i in 0 until items.length()) items.getJSONObject(i).also { item ->
            videoKeys(item, setOf("title", "text", "meta", "value", "image", "href"))
            item.keys().asSequence().forEach { key ->
                videoText(item.opt(key), limit = if (key == "text") 20_000 else if (key in setOf("image", "href")) 2_048 else 300).let { value ->
                    if (key in setOf("image", "href")) require(nativePageVideoUrl(value))
                }
            }
        }
    }
    // "blocks" is tolerated only as an empty array.
    require(!config.has("blocks") || config.getJSONArray("blocks").length() == 0)
    true
}.getOrDefault(false)

/**
 * Fails on any key outside allowed or any missing required key.
 */
internal fun videoKeys(value: JSONObject, allowed: Set<String>, required: Set<String> = emptySet()) =
    require(value.keys().asSequence().toSet().let { it.all(allowed::contains) && it.containsAll(required) })

/**
 * A non-string, JSON null included, fails. In trimmed mode the text must already equal its
 * nativePageSlideTrim form.
 */
private fun videoText(value: Any?, limit: Int, trimmed: Boolean = false): String = (value as? String)?.also {
    require(it.length <= limit && (!trimmed || nativePageSlideTrim(it) == it))
} ?: error("text")

/**
 * An empty string passes for every provider. A path with a single leading slash, such as "/a.mp4",
 * passes only with no provider or "blob", so "youtube" gives false.
 */
fun nativePageVideoUrl(value: String, provider: String? = null): Boolean = runCatching {
    require(value.length <= 2_048 && nativePageSlideTrim(value) == value)
    if (value.isEmpty()) return@runCatching true
    // Allows printable ASCII only, and forbids backslash, percent signs, angle brackets and
    // quotes, so no percent-escapes reach URI.
    require(value.none { it.code !in 33..126 || it in "\\%<>\"" })
    val uri = URI(value)
    // Rejects "." and ".." path segments.
    require((uri.rawPath ?: "").split('/').none { it == "." || it == ".." })
    if (value.startsWith("/") && !value.startsWith("//")) return@runCatching provider == null || provider == "blob"
    require(value.startsWith("https://") && uri.scheme == "https" && uri.rawUserInfo == null && uri.host != null)
    require(uri.host.matches(Regex("[a-z0-9]+(?:[.-][a-z0-9]+)*")))
    require(uri.port == -1 || uri.port in 1..65_535)
    // The authority must be exactly host plus any port, as in "a.com:443", so nothing else can
    // hide there.
    require(uri.rawAuthority == uri.host + if (uri.port == -1) "" else ":${uri.port}")
    // An unknown provider throws, which yields false.
    provider?.let { p ->
        val regex = when (p) {
            "youtube" -> "https://(?:(?:www\\.)?youtu\\.be/[A-Za-z0-9_-]{6,20}|(?:(?:www|m)\\.)?youtube\\.com/(?:watch\\?v=[A-Za-z0-9_-]{6,20}|(?:shorts|embed)/[A-Za-z0-9_-]{6,20}))"
            "vimeo" -> "https://(?:(?:www\\.)?vimeo\\.com/[0-9]+|player\\.vimeo\\.com/video/[0-9]+)"
            "loom" -> "https://(?:www\\.)?loom\\.com/(?:share|embed)/[A-Za-z0-9_-]{6,100}"
            "blob" -> "^$"
            else -> error("provider")
        }
        // With "blob", no pattern applies, so any https URL that passed the checks above is
        // accepted.
        if (p != "blob") require(value.matches(Regex(regex)))
    }
    true
}.getOrDefault(false)

// Accepts only JSON with bounded nesting, no "__proto__" keys and numbers that are safe integers.
private fun videoFinite(value: Any?, depth: Int = 0) {
    require(depth <= 32)
    // Numbers go through their string form, so 3.0 counts as integral and 1.5 fails. Depth rises
    // by one per nested object or array level.
    when (value) {
        null, JSONObject.NULL, is String, is Boolean -> return
        is JSONObject -> value.keys().asSequence().forEach { key -> require(key != "__proto__"); videoFinite(value.get(key), depth + 1) }
        is JSONArray -> for (i in 0 until value.length()) videoFinite(value.get(i), depth + 1)
        is Number -> value.toString().toBigDecimal().let { number ->
            require(number.stripTrailingZeros().scale() <= 0)
            require(number.abs() <= BigDecimal("9007199254740991"))
        }
        else -> error("finite JSON")
    }
}

private fun videoCta(value: JSONObject) {
    videoKeys(value, setOf("label", "target"), setOf("label", "target"))
    videoText(value.opt("label"), 80, true)
    val target = value.getJSONObject("target")
    videoKeys(target, setOf("kind", "value"), setOf("kind", "value"))
    val kind = target.opt("kind")
    require(kind in setOf("next", "slide", "url", "form", "book", "email", "phone"))
    // An empty value passes for every kind.
    videoText(target.opt("value"), 2_048, true).also { raw ->
        if (raw.isEmpty()) return@also
        // "next" accepts any text. An email must be printable ASCII with one "@" and a dot after
        // it.
        when (kind) {
            "next" -> Unit
            "url" -> require(nativePageVideoUrl(raw))
            "slide", "form", "book" -> require(raw.matches(Regex("[A-Za-z0-9_-]+")))
            "email" -> require(raw.all { it in '!'..'~' } && raw.matches(Regex("[^@]+@[^@]+\\.[^@]+")))
            "phone" -> require(raw.matches(Regex("\\+?[0-9 ()-]{6,30}")))
        }
    }
}

private fun videoMedia(value: JSONObject) {
    videoKeys(value, setOf("kind", "url", "assetId", "alt", "poster", "source", "focalX", "focalY"), setOf("kind", "url"))
    require(value.opt("kind") in setOf("image", "video"))
    // A non-string source fails the cast.
    val source = if (value.has("source")) value.get("source") as String else null
    require(source in setOf(null, "blob", "youtube", "vimeo", "loom"))
    // The url is matched against the source's provider pattern, while the poster below is checked
    // with no provider.
    require(nativePageVideoUrl(videoText(value.opt("url"), 2_048, true), source))
    if (value.has("poster")) require(nativePageVideoUrl(videoText(value.opt("poster"), 2_048, true)))
    if (value.has("assetId")) videoText(value.opt("assetId"), 200)
    if (value.has("alt")) videoText(value.opt("alt"), 300)
    listOf("focalX", "focalY").forEach {
        // Focal values must lie from 0 to 100 inclusive.
        if (value.has(it)) require((value.get(it) as Number).toString().toBigDecimal() in BigDecimal.ZERO..BigDecimal(100))
    }
}
