/*
 * Describes the editable page settings as a table of dotted JSON paths and reads and writes those
 * paths inside JSON strings. It also turns the difference between a baseline and a draft into a
 * validated patch, and checks that a stored row echoes that patch. `pageSettingsPatch` compares
 * values through `pageSettingValue`, checks each changed value with `validatePageSetting` and
 * builds the patch with `pageSettingsSet`. `validatePageSettingsPatch` re-checks a finished patch
 * against the same table, and `pageSettingsReceiptMatches` runs it before comparing the patch with
 * the row.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

/**
 * The type of each entry's fallback picks its validation branch: a Boolean needs a Boolean, a
 * Number takes the overlay range check, and anything else is treated as a string with a length
 * limit and optional choices. Patch lookups take the first entry whose key matches.
 */
internal val PAGE_SETTING_FIELDS = listOf(
    PageSettingField("formEmail", "Default form notification email", max = 320),
    PageSettingField("seo.title", "Search title", max = 70),
    PageSettingField("seo.description", "Search description", max = 180),
    PageSettingField("seo.favicon", "Favicon address"),
    PageSettingField("", "Social image address"),
    PageSettingField(
        "theme.font",
        "Base font",
        "system",
        listOf("system", "serif", "sans", "mono"),
    ),
    PageSettingField("theme.background", "Base background colour", ""),
    PageSettingField("theme.text", "Text colour", ""),
    PageSettingField("theme.accent", "Accent colour", ""),
    PageSettingField(
        "theme.radius",
        "Corner style",
        "quiet",
        listOf("sharp", "quiet", "round"),
    ),
    PageSettingField(
        "theme.spacing",
        "Spacing",
        "comfortable",
        listOf("compact", "comfortable", "spacious"),
    ),
    PageSettingField(
        "theme.palette",
        "Builder palette",
        "",
        listOf("", "slate", "amber", "emerald", "blue", "texale", "rose"),
    ),
    PageSettingField(
        "theme.builderFont",
        "Builder font",
        "geist",
        listOf("geist", "inter", "bricolage", "spacegrotesk", "instrument", "newsreader", "fraunces", "geistmono"),
    ),
    PageSettingField(
        "theme.motion",
        "Section motion",
        "still",
        listOf("still", "zoom", "", "drift", "stagger", "fadeup"),
    ),
    PageSettingField(
        "theme.transition",
        "Slide transition",
        "scroll",
        listOf("scroll", "dissolve", "slideup"),
    ),
    PageSettingField("theme.analytics", "Track page views", true),
    PageSettingField("theme.chrome.header", "Show page header", true),
    PageSettingField("theme.chrome.footer", "Show page footer", true),
    PageSettingField(
        "theme.chrome.nav",
        "Slide navigation",
        "dots",
        listOf("dots", "arrows", "none"),
    ),
    PageSettingField("theme.chrome.brandName", "Brand name", max = 80),
    PageSettingField("theme.chrome.brandMark", "Brand logo address"),
    PageSettingField(
        "theme.deckBackground.kind",
        "Deck background",
        "gradient",
        listOf("gradient", "video"),
    ),
    PageSettingField(
        "theme.deckBackground.preset",
        "Deck palette",
        "",
        listOf("", "ember", "forest", "dusk", "clay", "paper"),
    ),
    PageSettingField("theme.deckBackground.videoUrl", "Deck video address"),
    PageSettingField("theme.deckBackground.overlay", "Deck overlay (0 to 0.85)", 0.30),
    PageSettingField(
        "theme.deckBackground.motion",
        "Deck motion",
        "none",
        listOf("none", "drift", "", "zoom"),
    ),
    PageSettingField("headCode", "Trusted head code", max = 100_000, ownerOnly = true),
    PageSettingField("bodyCode", "Trusted body code", max = 100_000, ownerOnly = true),
)

/**
 * Walks the dot-separated segments one object at a time and returns null as soon as a segment is
 * missing or the current value is not an object. For example, "theme.chrome.nav" on
 * {"theme":{"chrome":{"nav":"dots"}}} gives "dots", but gives null if "chrome" holds a string. A
 * stored JSON null comes back as JSONObject.NULL, not as null.
 */
internal fun pageSettingsRawValue(json: String, key: String): Any? {
    var current: Any = JSONObject(json)
    key.split('.').forEach { segment ->
        current = (current as? JSONObject)?.opt(segment) ?: return null
    }
    return current
}

/**
 * A missing value and a stored JSON null both resolve to the field's fallback. So a baseline
 * without "theme.radius" and a draft holding "quiet" compare as equal.
 */
internal fun pageSettingValue(json: String, field: PageSettingField): Any =
    pageSettingsRawValue(json, field.key)?.takeIf { it != JSONObject.NULL } ?: field.fallback

/**
 * Creates any missing intermediate objects and replaces an intermediate value that is not an
 * object. Setting "theme.chrome.nav" on "{}" gives {"theme":{"chrome":{"nav":value}}}. The input
 * is parsed again on every call, so callers pass the returned string back in.
 */
internal fun pageSettingsSet(json: String, key: String, value: Any): String {
    val root = JSONObject(json)
    var current = root
    val segments = key.split('.')
    segments.dropLast(1).forEach { segment ->
        current = current.optJSONObject(segment) ?: JSONObject().also { current.put(segment, it) }
    }
    current.put(segments.last(), value)
    return root.toString()
}

/**
 * Any missing object, or a listed field that is absent or neither a string nor null, throws inside
 * runCatching, so the result is null rather than a partial settings string.
 */
internal fun parseNativePageSettings(row: JSONObject): String? = runCatching {
    val settings = JSONObject()
        .put("theme", row.getJSONObject("theme"))
        .put("", row.getJSONObject(""))
    listOf("formEmail", "headCode", "bodyCode").forEach { field ->
        require(
            row.has(field) && (row.isNull(field) || row.opt(field) is String),
        )
        settings.put(field, row.get(field))
    }
    settings.toString()
}.getOrNull()

/**
 * Numbers are compared as doubles, so an Integer 0 and a Double 0.0 count as the same setting.
 */
private fun samePageSetting(left: Any, right: Any): Boolean =
    if (left is Number && right is Number) left.toDouble() == right.toDouble() else left == right

/**
 * Failures are thrown by require as IllegalArgumentException, carrying the message shown to the
 * user.
 */
private fun validatePageSetting(field: PageSettingField, value: Any) {
    when (field.fallback) {
        is Boolean -> require(value is Boolean) { "Choose ${field.label.lowercase()}." }
        is Number -> require(
            value is Number && value.toDouble().isFinite() && value.toDouble() in 0.0..0.85,
        ) { "Deck overlay must be between 0 and 0.85." }
        else -> {
            // This also rejects a number or null for a string field before the choices are
            // checked.
            require(value is String && value.length <= field.max) { "${field.label} is too long or invalid." }
            // An empty choices list means any string within the length limit is accepted.
            require(field.choices.isEmpty() || value in field.choices) { "Choose ${field.label.lowercase()}." }
            require(
                field.key !in setOf("theme.background", "theme.text", "theme.accent") ||
                    Regex("").matches(value),
            ) { "Use a six-digit hex colour." }
            require(
                field.key != "formEmail" ||
                    value.isEmpty() ||
                    Regex("").matches(value),
            ) { "Enter a valid form notification email." }
            require(
                field.key !in setOf("seo.favicon", "", "theme.chrome.brandMark", "theme.deckBackground.videoUrl") ||
                    value.isEmpty() ||
                    safePageImageUrl(value),
            ) { "Use an HTTPS or site-relative asset address." }
        }
    }
}

/**
 * Ordinary fields are sent only when their fallback-resolved values differ. Deck fields are
 * compared one by one, but the whole deck object is sent. A role other than "owner" can still
 * submit a patch, provided no owner-only field changed.
 */
internal fun pageSettingsPatch(baseline: String, draft: String, role: String): JSONObject {
    val deckChanged = PAGE_SETTING_FIELDS
        .filter { it.key.startsWith("theme.deckBackground.") }
        .any { !samePageSetting(pageSettingValue(baseline, it), pageSettingValue(draft, it)) }
    // A deck object that only exists in the draft is sent even when no deck field differs.
    val replacementFreeze =
        !deckChanged &&
            pageSettingsRawValue(baseline, "theme.deckBackground") !is JSONObject &&
            pageSettingsRawValue(draft, "theme.deckBackground") is JSONObject
    // The patch is kept as a string because `pageSettingsSet` reads and returns strings.
    var patch = "{}"
    PAGE_SETTING_FIELDS
        .filterNot { it.key.startsWith("theme.deckBackground.") }
        .forEach { field ->
            val value = pageSettingValue(draft, field)
            if (!samePageSetting(pageSettingValue(baseline, field), value)) {
                // The role check comes before validation, so a non-owner gets the permission
                // message even for an invalid value.
                require(!field.ownerOnly || role == "owner") { "Only a workspace owner can change trusted page code." }
                // Trimming happens before validation, so the length limit and choices apply to the
                // trimmed text. Owner-only code is kept exactly as entered.
                val normalized = if (value is String && !field.ownerOnly) value.trim() else value
                validatePageSetting(field, normalized)
                patch = pageSettingsSet(patch, field.key, normalized)
            }
        }
    if (deckChanged || replacementFreeze) {
        val raw = pageSettingsRawValue(draft, "theme.deckBackground")
        // The whole deck object is sent, so every key it holds must be a known deck field.
        val deck = raw as? JSONObject ?: error("Choose a deck background.")
        deck.keys().asSequence().forEach { key ->
            require(key in setOf("kind", "preset", "videoUrl", "overlay", "motion")) {
                "This deck background has unsupported settings. Preserve it or replace it explicitly."
            }
        }
        // The deck kind must be a string even when only another deck field changed.
        require(deck.opt("kind") is String)
        PAGE_SETTING_FIELDS.filter { it.key.startsWith("theme.deckBackground.") }.forEach { field ->
            val key = field.key.substringAfterLast('.')
            // Deck keys that are absent are skipped, so a partial deck object passes if each
            // present value is valid.
            if (deck.has(key)) validatePageSetting(field, deck.get(key))
        }
        // Rebuilding the object from its text keeps the patch from holding the draft's own
        // JSONObject.
        patch = pageSettingsSet(patch, "theme.deckBackground", JSONObject(deck.toString()))
    }
    return JSONObject(patch)
}

/**
 * An empty patch fails. Nested objects are allowed only at the listed paths and must not be empty,
 * and each leaf path must exactly match a field key and pass that field's validation.
 */
internal fun validatePageSettingsPatch(patch: JSONObject) {
    require(patch.length() > 0)
    fun walk(node: JSONObject, prefix: String = "") {
        node.keys().asSequence().forEach { key ->
            val path = if (prefix.isEmpty()) key else "$prefix.$key"
            val value = node.get(key)
            if (value is JSONObject) {
                require(
                    value.length() > 0 &&
                        path in setOf("", "theme", "theme.chrome", "theme.deckBackground"),
                )
                walk(value, path)
            } else {
                // A leaf at a container path, such as {"theme":"x"}, has no matching field and
                // fails here with IllegalStateException.
                val field = checkNotNull(PAGE_SETTING_FIELDS.firstOrNull { it.key == path }) {
                    "Unsupported page setting."
                }
                validatePageSetting(field, value)
            }
        }
    }
    walk(patch)
    // Whenever a patch carries a deck object, its kind must be a string, matching the rule in
    // `pageSettingsPatch`.
    patch.optJSONObject("theme")?.optJSONObject("deckBackground")?.let {
        require(it.opt("kind") is String)
    }
}

/**
 * Any validation failure or exception yields false. Only keys present in the patch are compared,
 * so extra keys in the row are ignored.
 */
internal fun pageSettingsReceiptMatches(row: JSONObject, patch: JSONObject): Boolean =
    runCatching {
        validatePageSettingsPatch(patch)
        fun receiptMatches(actual: JSONObject, expected: JSONObject): Boolean =
            expected.keys().asSequence().all { key ->
                val wanted = expected.get(key)
                val got = actual.opt(key)
                if (wanted is JSONObject) {
                    got is JSONObject && receiptMatches(got, wanted)
                } else if (key in setOf("formEmail", "headCode", "bodyCode") && wanted == "") {
                    // An empty value for these fields is expected back as JSON null.
                    got == JSONObject.NULL
                } else {
                    // A key missing from the row gives null and fails. Numbers are compared as
                    // doubles.
                    got != null && samePageSetting(got, wanted)
                }
            }
        receiptMatches(row, patch)
    }.getOrDefault(false)
