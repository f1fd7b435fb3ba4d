/*
 * Checks page rows and snapshots against a fixed shape, and applies built-in page themes to a page
 * theme and its slide rows. A catalog of theme looks, keyed by the ids in NATIVE_PAGE_THEME_IDS,
 * is copied onto a theme object by nativePageThemeApply. nativePageThemeRowChange then undoes
 * template backgrounds and the default hero planes row by row. The validators throw on the first
 * mismatch; parseNativePageThemeSnapshot turns any throw into null. themePageAuthored and
 * themePageComparable drop volatile fields before serialising, so two pages can be compared.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal
import java.time.Instant
import org.json.JSONObject

/**
 * Each entry holds the top-level keys themeId, mode, palette, builderFont, motion and
 * deckBackground. Every deckBackground carries origin "template", which nativePageThemeRowChange
 * later looks for on slide rows.
 */
private val nativePageThemeCatalog = JSONObject(
    "{\"night-drift\":{\"themeId\":\"night-drift\",\"mode\":\"dark\",\"palette\":" +
        "\"ink\",\"builderFont\":\"geist\",\"motion\":\"still\",\"deckBackground\":{\"kind\":\"video\"," +
        "\"videoUrl\":\"/videos/light-drift.mp4\",\"videoSlug\":\"light-drift\",\"overlay\":0.45," +
        "\"motion\":\"none\",\"origin\":\"template\"}},\"sunrise\":{\"themeId\":\"sunrise\",\"mode\":" +
        "\"dark\",\"palette\":\"amber\",\"builderFont\":\"instrument\",\"motion\":\"still\"," +
        "\"deckBackground\":{\"kind\":\"video\",\"videoUrl\":\"/videos/sunrise-black.mp4\"," +
        "\"videoSlug\":\"sunrise-black\",\"overlay\":0.4,\"motion\":\"none\",\"origin\":\"template\"}}," +
        "\"soft-evolve\":{\"themeId\":\"soft-evolve\",\"mode\":\"dark\",\"palette\":\"ink\"," +
        "\"builderFont\":\"inter\",\"motion\":\"still\",\"deckBackground\":{\"kind\":\"video\"," +
        "\"videoUrl\":\"/videos/soft-evolve.mp4\",\"videoSlug\":\"soft-evolve\",\"overlay\":0.5," +
        "\"motion\":\"none\",\"origin\":\"template\"}},\"blocks\":{\"themeId\":\"blocks\",\"mode\":" +
        "\"dark\",\"palette\":\"ink\",\"builderFont\":\"spacegrotesk\",\"motion\":\"still\"," +
        "\"deckBackground\":{\"kind\":\"video\",\"videoUrl\":\"/videos/blocks-shift.mp4\"," +
        "\"videoSlug\":\"blocks-shift\",\"overlay\":0.55,\"motion\":\"none\",\"origin\":" +
        "\"template\"}},\"place\":{\"themeId\":\"place\",\"mode\":\"dark\",\"palette\":\"texale\"," +
        "\"builderFont\":\"newsreader\",\"motion\":\"still\",\"deckBackground\":{\"kind\":\"video\"," +
        "\"videoUrl\":\"/videos/place-to-stay.mp4\",\"videoSlug\":\"place-to-stay\",\"overlay\":" +
        "0.45,\"motion\":\"none\",\"origin\":\"template\"}},\"light-space\":{\"themeId\":" +
        "\"light-space\",\"mode\":\"dark\",\"palette\":\"ink\",\"builderFont\":\"spacegrotesk\"," +
        "\"motion\":\"still\",\"deckBackground\":{\"kind\":\"video\",\"videoUrl\":\"https://" +
        "media.example/page-backgrounds/abstract-light-moving-" +
        "through-space-20260920115524.mp4\",\"videoSlug\":\"abstract-light-moving-through-space-" +
        "20260920115524\",\"overlay\":0.45,\"motion\":\"none\",\"origin\":\"template\"}}," +
        "\"flowing\":{\"themeId\":\"flowing\",\"mode\":\"dark\",\"palette\":\"ink\"," +
        "\"builderFont\":\"bricolage\",\"motion\":\"still\",\"deckBackground\":{\"kind\":\"video\"," +
        "\"videoUrl\":\"https://media.example/page-backgrounds/" +
        "flowing-1080p-20260920213033.mp4\",\"videoSlug\":\"flowing-1080p-20260920213033\"," +
        "\"overlay\":0.5,\"motion\":\"none\",\"origin\":\"template\"}},\"rainfall\":{\"themeId\":" +
        "\"rainfall\",\"mode\":\"dark\",\"palette\":\"ink\",\"builderFont\":\"geist\"," +
        "\"motion\":\"still\",\"deckBackground\":{\"kind\":\"video\",\"videoUrl\":\"https://" +
        "media.example/page-backgrounds/its-raining-1080p-" +
        "20260920213735.mp4\",\"videoSlug\":\"its-raining-1080p-20260920213735\",\"overlay\":" +
        "0.5,\"motion\":\"none\",\"origin\":\"template\"}},\"stillness\":{\"themeId\":" +
        "\"stillness\",\"mode\":\"dark\",\"palette\":\"ink\",\"builderFont\":\"fraunces\"," +
        "\"motion\":\"still\",\"deckBackground\":{\"kind\":\"video\",\"videoUrl\":\"https://" +
        "media.example/page-backgrounds/boat-waiting-in-" +
        "stillness-1080p-20260926074837.mp4\",\"videoSlug\":\"boat-waiting-in-stillness-" +
        "1080p-20260926074837\",\"overlay\":0.45,\"motion\":\"none\",\"origin\":\"template\"}}," +
        "\"ink\":{\"themeId\":\"ink\",\"mode\":\"dark\",\"palette\":\"ink\",\"builderFont\":" +
        "\"geist\",\"motion\":\"zoom\",\"deckBackground\":{\"kind\":\"gradient\",\"preset\":\"ink\"," +
        "\"overlay\":0.2,\"motion\":\"zoom\",\"origin\":\"template\"}},\"mono\":{\"themeId\":\"mono\"," +
        "\"mode\":\"light\",\"palette\":\"ink\",\"builderFont\":\"inter\",\"motion\":\"still\"," +
        "\"deckBackground\":{\"kind\":\"solid\",\"preset\":\"snow\",\"overlay\":0,\"motion\":\"none\"," +
        "\"origin\":\"template\"}},\"editorial\":{\"themeId\":\"editorial\",\"mode\":\"light\"," +
        "\"palette\":\"texale\",\"builderFont\":\"newsreader\",\"motion\":\"still\"," +
        "\"deckBackground\":{\"kind\":\"gradient\",\"preset\":\"paper\",\"overlay\":0,\"motion\":" +
        "\"none\",\"origin\":\"template\"}},\"studio\":{\"themeId\":\"studio\",\"mode\":\"light\"," +
        "\"palette\":\"texale\",\"builderFont\":\"geistmono\",\"motion\":\"still\"," +
        "\"deckBackground\":{\"kind\":\"gradient\",\"preset\":\"clay\",\"overlay\":0,\"motion\":" +
        "\"none\",\"origin\":\"template\"}},\"poster\":{\"themeId\":\"poster\",\"mode\":\"dark\"," +
        "\"palette\":\"rose\",\"builderFont\":\"bricolage\",\"motion\":\"drift\"," +
        "\"deckBackground\":{\"kind\":\"gradient\",\"preset\":\"ember\",\"overlay\":0.2,\"motion\":" +
        "\"drift\",\"origin\":\"template\"}},\"forest\":{\"themeId\":\"forest\",\"mode\":\"dark\"," +
        "\"palette\":\"emerald\",\"builderFont\":\"fraunces\",\"motion\":\"drift\"," +
        "\"deckBackground\":{\"kind\":\"gradient\",\"preset\":\"forest\",\"overlay\":0.2,\"motion\":" +
        "\"drift\",\"origin\":\"template\"}},\"graphite\":{\"themeId\":\"graphite\",\"mode\":" +
        "\"dark\",\"palette\":\"ink\",\"builderFont\":\"spacegrotesk\",\"motion\":\"pan\"," +
        "\"deckBackground\":{\"kind\":\"gradient\",\"preset\":\"night\",\"overlay\":0.2,\"motion\":" +
        "\"pan\",\"origin\":\"template\"}}}"
)

/**
 * Lists the same sixteen ids, in the same order, as the catalog keys. nativePageThemeApply checks
 * membership here before any catalog lookup.
 */
val NATIVE_PAGE_THEME_IDS = listOf(
    "night-drift",
    "sunrise",
    "soft-evolve",
    "blocks",
    "place",
    "light-space",
    "flowing",
    "rainfall",
    "stillness",
    "ink",
    "mono",
    "editorial",
    "studio",
    "poster",
    "forest",
    "graphite"
)

/**
 * The exact key set a page row must have, no more and no fewer, once "views" has been removed.
 */
private val themePageKeys = setOf(
    "id", "organizationId", "slug", "title", "status", "theme", "headCode", "bodyCode",
    "seo", "customDomain", "formEmail", "campaignId", "publishedAt", "createdBy",
    "updatedBy", "createdAt", "updatedAt"
)

/**
 * Serialises the entry and parses it again, so callers get a deep copy and cannot alter the shared
 * catalog. An unknown id throws JSONException.
 */
fun nativePageThemeLook(id: String): JSONObject =
    JSONObject(nativePageThemeCatalog.getJSONObject(id).toString())

/**
 * Throws IllegalArgumentException unless the row's keys equal the set exactly. Both extra keys and
 * missing keys fail.
 */
internal fun themeKeys(row: JSONObject, keys: Set<String>) =
    require(row.keys().asSequence().toSet() == keys)

/**
 * A non-string or absent value gives null and then error("id"). A string must be 1 to 200 ASCII
 * letters, digits, underscores or hyphens.
 */
private fun themeId(value: Any?): String =
    (value as? String)?.also { require(it.matches(Regex("[A-Za-z0-9_-]{1,200}"))) }
        ?: error("id")

/**
 * Used only to check the value. Instant.parse throws unless it gets an ISO-8601 instant in UTC,
 * and the original string is returned unchanged.
 */
private fun themeDate(value: Any?): String {
    val date = value as? String ?: error("date")
    Instant.parse(date)
    return date
}

/** Validates a page row against the expected fields and value shapes; throws on any mismatch. */
internal fun JSONObject.themePage(receipt: Boolean = false) {
    // Works on a copy, so removing "views" never changes the receiver.
    val raw = JSONObject(toString()).also { if (!receipt) it.remove("views") }
    themeKeys(raw, themePageKeys)
    listOf("id", "organizationId", "createdBy", "updatedBy").forEach { themeId(raw.opt(it)) }
    listOf("createdAt", "updatedAt").forEach { themeDate(raw.opt(it)) }
    // isNull is true for a JSON null, so an unpublished page may leave publishedAt null. The key
    // check above has already made sure the key is there.
    if (!raw.isNull("publishedAt")) themeDate(raw.opt("publishedAt"))
    // The length counts UTF-16 chars, so a title of 300 chars passes and one of 301 fails.
    require(raw.opt("title") is String && raw.getString("title").isNotBlank() &&
        raw.getString("title").length <= 300)
    require(raw.opt("slug") is String && raw.getString("slug").isNotBlank() &&
        raw.getString("slug").length <= 120)
    require(raw.opt("status") in setOf("draft", "published"))
    // Only checks that theme and seo are JSON objects; their contents are not examined.
    raw.getJSONObject("theme")
    raw.getJSONObject("seo")
    listOf("headCode", "bodyCode", "customDomain", "formEmail", "campaignId").forEach {
        // Each optional text field must be either JSON null or a string. A number, for example,
        // fails.
        require(raw.isNull(it) || raw.opt(it) is String)
    }
    // The result is thrown away; only a throw from this call can reject the row.
    nativePageSlideJson(raw)
}

/** Canonical JSON of a page without its theme, update stamps and view count. */
internal fun themePageAuthored(raw: String): String = nativePageSlideJson(JSONObject(raw).also {
    // Leaves out fields that change on every theme change or page view, so pages that differ only
    // in those fields give equal output.
    listOf("theme", "updatedAt", "updatedBy", "views").forEach(it::remove)
})

/** Canonical JSON of a page without its view count. */
internal fun themePageComparable(raw: String): String =
    nativePageSlideJson(JSONObject(raw).also { it.remove("views") })

fun parseNativePageThemeSnapshot(
    response: ApiResponse,
    workspaceId: String,
    pageId: String,
    actorId: String
): NativePageSlideSnapshot? {
    // Every failure becomes null, whether a require, a parse error or a throw from
    // parseNativePageSlideSnapshot.
    return try {
        require(response.status == 200)
        // A page id equal to the literal "pages" is rejected.
        require(pageId != "pages")
        val snapshot = requireNotNull(parseNativePageSlideSnapshot(response, workspaceId, pageId, actorId))
        // Uses the default receipt = false, so any "views" key is dropped before the exact key
        // check.
        JSONObject(snapshot.page).themePage()
        require(snapshot.rows.size in 1..100)
        // The limit is on encoded bytes, not characters: 131072 UTF-8 bytes.
        require(snapshot.baseline.toByteArray(Charsets.UTF_8).size <= 128 * 1024)
        // Rows must be in strictly increasing (rank, id) order. Ranks are compared with
        // BigDecimal.compareTo, so "1.0" and "1" count as equal. In that case the ids must ascend,
        // for example "a" before "b". Two rows with the same rank and the same id fail.
        snapshot.rows.zipWithNext().forEach { (previous, next) ->
            val rank = BigDecimal(previous.rank).compareTo(BigDecimal(next.rank))
            require(rank < 0 || rank == 0 && previous.id < next.id)
        }
        snapshot
    } catch (_: Throwable) {
        null
    }
}

/** Copies the chosen theme's look onto a copy of the theme, clearing the brand accent unless it is kept. */
fun nativePageThemeApply(
    before: JSONObject,
    id: String,
    keepBrandColour: Boolean
): JSONObject {
    // Checked first, so an unknown id fails here with IllegalArgumentException and never reaches
    // the catalog lookup.
    require(id in NATIVE_PAGE_THEME_IDS)
    val next = JSONObject(before.toString())
    val look = nativePageThemeLook(id)
    // Only the look's top-level keys are overwritten; other keys in before stay as they were, and
    // before itself is not changed.
    look.keys().forEach { next.put(it, look.get(it)) }
    // Marks the theme as chosen by the user.
    next.put("themeOrigin", "user")
    // optJSONObject returns the object held inside next, so setting accent below changes the
    // returned theme. If there is no brand, or the accent is absent or already null, nothing is
    // done.
    val brand = next.optJSONObject("brand")
    if (!keepBrandColour && brand?.has("accent") == true && !brand.isNull("accent")) {
        brand.put("accent", JSONObject.NULL)
    }
    return next
}

/** Clears a template background and switches a hero on a default theme plane back to the theme; null if nothing changes. */
fun nativePageThemeRowChange(row: NativePageSlideRow): JSONObject? {
    // Works on a parsed copy of row.raw. The row itself is never modified.
    val raw = JSONObject(row.raw)
    var changed = false
    val background = raw.optJSONObject("background")
    if (background?.opt("origin") == "template") {
        raw.put("background", JSONObject.NULL)
        changed = true
    }
    // getJSONObject throws if the row has no config object.
    val config = raw.getJSONObject("config")
    val plane = config.optJSONObject("plane")
    // Matches only hero rows whose plane fits one of four preset gradients. Colours are compared
    // ignoring case, and the angle is compared by numeric value. For example, from "#111827", to
    // "#312E81" and angle 135.0 match the first triple, but angle 134 matches none.
    val oldThemePlane = row.type == "hero" && config.opt("bg") == "plane" && plane != null && listOf(
        Triple("#111827", "#312e81", 135),
        Triple("#ffffff", "#f4f4f2", 180),
        Triple("#ffffff", "#f8f8f6", 180),
        Triple("#0a0a0a", "#262626", 135)
    ).any { (styleFrom, styleTo, degrees) ->
        (plane?.opt("from") as? String).equals(styleFrom, ignoreCase = true) &&
            (plane?.opt("to") as? String).equals(styleTo, ignoreCase = true) &&
            (plane?.opt("angle") as? Number)?.let {
                BigDecimal(it.toString()).compareTo(BigDecimal(degrees)) == 0
            } == true
    }
    if (oldThemePlane) {
        // Writes a copy of config with bg set to "theme"; the plane entry is kept as it is.
        raw.put("config", JSONObject(config.toString()).put("bg", "theme"))
        changed = true
    }
    // Returns null when neither the background nor the plane changed, so callers can skip the row.
    return raw.takeIf { changed }
}
