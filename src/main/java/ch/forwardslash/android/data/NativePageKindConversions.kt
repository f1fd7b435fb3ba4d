/*
 * Validates and converts the JSON config of native page rows between the text, logo strip and
 * testimonial kinds. nativePageKindConversion checks the source config with kindConfig, moves the
 * current kind-specific settings into a "parked" object keyed by the source type, restores any
 * settings parked earlier for the destination, maps the layout with kindLayout, and checks the
 * built object again before returning it. The helper checks signal failure by throwing, so the
 * public entry points wrap them in runCatching and turn any failure into null or false.
 */
package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * kindEnv holds the shared envelope keys that are stripped before settings are checked or parked;
 * kindTs holds the settings that only the text kind may carry.
 */
private val kindEnv = setOf("", "kind", "layout", "slots", "touched", "role", "parked", "hidden")
private val kindTs = setOf("personalSlot", "align", "legacyCtaKind")

/**
 * Throws unless every key is in allowed and every required key is present, so an extra key or a
 * missing required key fails.
 */
internal fun kindKeys(value: JSONObject, allowed: Set<String>, required: Set<String> = emptySet()) {
  val keys = value.keys().asSequence().toSet()
  require(keys.all(allowed::contains) && keys.containsAll(required))
}

/**
 * Throws if value is not a String or is longer than limit; when trimmed is set, it also throws
 * unless the text already equals its trimmed form.
 */
private fun kindText(value: Any?, limit: Int, trimmed: Boolean = false): String {
  val text = value as? String ?: error("text")
  require(text.length <= limit && (!trimmed || nativePageSlideTrim(text) == text))
  return text
}

/** True when the number token denotes an integer that stays within the allowed digit bound; false on any failure. */
fun nativePageKindSafeNumberLexeme(token: String): Boolean = runCatching {
  require(token.length in 1..128 && Regex("").matches(token))
  // The sign is dropped because only the mantissa and the exponent decide the digit count.
  val body = token.removePrefix("-")
  val marker = body.indexOfFirst { it == 'e' || it == 'E' }
  val mantissa = if (marker < 0) body else body.substring(0, marker)
  // A marker with no parseable integer after it throws, and runCatching turns that into false.
  val exponent = if (marker < 0) 0 else requireNotNull(body.substring(marker + 1).toIntOrNull())
  require(exponent in -1000..1000)
  val dot = mantissa.indexOf('.')
  // scale counts the fraction digits, for example 2 for "12.50".
  val scale = if (dot < 0) 0 else mantissa.length - dot - 1
  val digits = mantissa.replace(".", "").trimStart('0')
  // A mantissa made only of zeros denotes zero, which is always accepted.
  if (digits.isEmpty()) return@runCatching true
  // For "1.50e1", scale is 2, exponent is 1, digits is "150" and shift is 1, so the trailing "0"
  // is dropped to leave "15".
  val shift = scale - exponent
  val normalized = when {
    shift > 0 -> {
      // A positive shift must leave at least one digit and drop only zeros, so "0.5" and "1.25"
      // are rejected as non-integers.
      require(shift < digits.length)
      require(digits.takeLast(shift).all { it == '0' })
      digits.dropLast(shift)
    }
    shift < 0 -> {
      // A negative shift appends zeros, so "12e3" becomes "12000"; the cap stops the result from
      // growing past 16 digits.
      require(digits.length - shift <= 16)
      digits + "0".repeat(-shift)
    }
    else -> digits
  }
  normalized.length < 16 || normalized.length == 16 && normalized <= ""
}.getOrDefault(false)

/** Parses the raw response text only when it agrees with the parsed body; null otherwise. */
fun nativePageKindRawObject(response: ApiResponse): JSONObject? = runCatching {
  // Only a 200 response with raw text is considered, and the scanner's validate runs on the raw
  // text before it is parsed.
  require(response.status == 200)
  val raw = requireNotNull(response.rawText)
  NativePageKindRawScanner(raw).validate()
  val parsed = JSONObject(raw)
  require(parsed.opt("") == true)
  val parsedText = nativePageSlideJson(parsed)
  // Both sides go through the same serializer, so the raw text is accepted only when it serializes
  // the same as the already parsed body.
  require(parsedText == nativePageSlideJson(requireNotNull(response.body)))
  parsed
}.getOrNull()

/**
 * A null source stays null, and a source whose snapshot fails the visibility check for this
 * authority and original also becomes null.
 */
fun visibleNativePageKindSource(
  source: NativePageKindSource?,
  authority: NativeWorkspaceAuthority?,
  actual: NativePageOriginal?
): NativePageKindSource? =
  source?.takeIf { visibleNativePageSlideSnapshot(it.snapshot, authority, actual) != null }

/** Rejects JSON nested deeper than 32 levels, non-integral or oversized numbers and "__proto__" keys. */
fun nativePageKindSafeJson(value: Any?, depth: Int = 0) {
  // Each nested object or array adds one to depth.
  require(depth <= 32)
  when (value) {
    null, JSONObject.NULL, is String, is Boolean -> return
    is Number -> {
      // The number goes through its string form, and a scale of zero or less after stripping
      // trailing zeros means it is integral, so 2.0 passes and 2.5 fails.
      val decimal = java.math.BigDecimal(value.toString())
      require(decimal.stripTrailingZeros().scale() <= 0 && decimal.abs() <= java.math.BigDecimal(""))
    }
    is JSONObject -> value.keys().asSequence().forEach { key ->
      require(key != "__proto__")
      nativePageKindSafeJson(value.get(key), depth + 1)
    }
    is JSONArray -> for (index in 0 until value.length()) nativePageKindSafeJson(value.get(index), depth + 1)
    else -> error("finite JSON")
  }
}

/** Upper-bound estimate of the serialized size of a JSON value. */
fun nativePageKindJsonBudget(value: Any?): Long {
  // Null costs 4, true 4 and false 5, matching their literals; every number costs a flat 325; a
  // string costs six per char plus two quotes, which covers escaped characters.
  if (value == null || value == JSONObject.NULL) return 4
  if (value is Boolean) return if (value) 4 else 5
  if (value is Number) return 325
  if (value is String) return value.length * 6L + 2
  // Containers add two brackets and one separator per gap; for example {"a":true} costs 2 + 0 + (8
  // + 1 + 4) = 15.
  if (value is JSONArray) return 2L + java.lang.Math.max(value.length() - 1, 0) + (0 until value.length()).sumOf { nativePageKindJsonBudget(value.get(it)) }
  val `object` = value as? JSONObject ?: error("JSON budget")
  return 2L + java.lang.Math.max(`object`.length() - 1, 0) + `object`.keys().asSequence()
    .sumOf { nativePageKindJsonBudget(it) + 1 + nativePageKindJsonBudget(`object`.get(it)) }
}

fun nativePageKindUrl(value: String): Boolean {
  // An empty URL is accepted. Root-relative paths, which start with one slash but not two, go
  // through the path pattern. Any other value must match the full pattern.
  if (value.isEmpty()) return true
  if (value.length > 2048 || nativePageSlideTrim(value) != value) return false
  if (value.startsWith("/") && !value.startsWith("//")) {
    return Regex("").matches(value) &&
      value.split(*charArrayOf()).none { it == "." || it == ".." }
  }
  val match = Regex("").matchEntire(value) ?: return false
  val host = match.groupValues[1]
  // The host must be at most 253 chars and not localhost, and its last piece must contain a
  // lowercase letter, so a purely numeric ending is rejected; no path piece may be "." or "..".
  return host.length <= 253 && host != "localhost" && host.split(*charArrayOf()).last().any { it in 'a'..'z' } &&
    match.groupValues[2].split(*charArrayOf()).none { it == "." || it == ".." }
}

/**
 * A CTA needs exactly label and target, and its target needs exactly kind and value; the kind
 * comes from a fixed set, an empty value passes for every kind, and a non-empty value gets a
 * per-kind check.
 */
private fun kindCta(value: JSONObject) {
  kindKeys(value, setOf("label", "target"), setOf("label", "target"))
  kindText(value.opt("label"), 80, true)
  val target = value.getJSONObject("target")
  kindKeys(target, setOf("kind", "value"), setOf("kind", "value"))
  val kind = target.get("kind")
  require(kind in setOf("next", "slide", "url", "form", "book", "email", "phone"))
  val body = kindText(target.opt("value"), 2048, true)
  if (body.isEmpty()) return
  if (kind == "url") return require(nativePageKindUrl(body))
  if (kind == "slide" || kind == "form" || kind == "book") return require(Regex("").matches(body))
  if (kind == "email") return require(body.all { it.code in 33..126 } && Regex("").matches(body))
  // Phone values allow an optional plus followed by 6 to 30 digits, spaces, parentheses or
  // hyphens; "next" values get only the length and trim checks.
  require(kind != "phone" || Regex("""\+?[0-9 ()-]{6,30}""").matches(body))
}

private fun kindSettings(value: JSONObject, type: String, parked: Boolean = false) {
  // Only the text kind may carry settings keys, and parked copies may also carry "_layout".
  kindKeys(value, (if (type == "text") kindTs else emptySet()) + if (parked) setOf("_layout") else emptySet())
  require(!value.has("_layout") || value.get("_layout") is String)
  require(!value.has("personalSlot") || value.get("personalSlot") is Boolean)
  require(!value.has("align") || value.get("align") in setOf("left", "center", "right"))
  require(!value.has("legacyCtaKind") || value.get("legacyCtaKind") == "calendar")
}

private fun kindConfig(config: JSONObject, type: String) {
  require(type in setOf("text", "logostrip", "testimonials"))
  // Checks run in order: shape and numbers, a 131072-byte UTF-8 limit, allowed keys, version, kind
  // and layout.
  nativePageKindSafeJson(config)
  require(config.toString().toByteArray(Charsets.UTF_8).size <= 131_072)
  kindKeys(config, kindEnv + if (type == "text") kindTs else emptySet(), setOf("", "kind", "layout", "slots"))
  val version = (config.get("") as Number).toString()
  // The version is compared numerically, so 2 and 2.0 both pass.
  require(java.math.BigDecimal(version).compareTo(java.math.BigDecimal(2)) == 0)
  val kind = when (type) { "text" -> "text"; "logostrip" -> "logos"; else -> "testimonial" }
  require(config.get("kind") == kind && requireNotNull(NATIVE_PAGE_KIND_LAYOUTS[kind]).contains(config.get("layout")))
  // Settings are checked on a copy with the envelope keys removed, so config itself is not
  // changed.
  kindSettings(JSONObject(config.toString()).apply { kindEnv.forEach { remove(it) } }, type)
  require(!config.has("hidden") || config.get("hidden") is Boolean)
  require(!config.has("role") || config.get("role") in setOf("opener", "story", "logos", "proof", "media", "agenda", "action", "closing", "free"))
  if (config.has("touched")) {
    val touched = config.getJSONArray("touched")
    require(touched.length() <= 7)
    repeat(touched.length()) { require(touched.get(it) in NATIVE_PAGE_SLOT_NAMES) }
  }
  val slots = config.getJSONObject("slots")
  kindKeys(slots, NATIVE_PAGE_SLOT_NAMES.toSet())
  listOf("heading", "eyebrow").filter(slots::has).forEach { kindText(slots.get(it), 300) }
  if (slots.has("text")) require(kindText(slots.get("text"), 20_000).all { it !in "<>&" })
  // Either CTA slot may be JSON null, which skips its check.
  listOf("", "secondaryCta").filter(slots::has).filterNot(slots::isNull).forEach { kindCta(slots.getJSONObject(it)) }
  require(!slots.has("media") || slots.isNull("media"))
  if (slots.has("items")) {
    val items = slots.getJSONArray("items")
    require(items.length() <= 24)
    repeat(items.length()) {
      val item = items.getJSONObject(it)
      kindKeys(item, setOf("title", "text", "meta", "value", "image", "href"))
      item.keys().asSequence().forEach { key ->
        val text = kindText(item.get(key), if (key == "text") 20_000 else if (key == "image" || key == "href") 2048 else 300)
        require(key !in setOf("image", "href") || nativePageKindUrl(text))
      }
    }
  }
  if (config.has("parked")) {
    val parked = config.getJSONObject("parked")
    // At most four parked entries within the size budget; each key must be a page block type and
    // each value must be an object, because getJSONObject throws otherwise.
    require(parked.length() <= 4 && nativePageKindJsonBudget(parked) <= 20_000L)
    parked.keys().asSequence().forEach {
      require(it in PAGE_BLOCK_TYPES)
      parked.getJSONObject(it)
    }
  }
}

/**
 * A layout that is valid for the kind is kept, and any other is mapped; for example, a text row
 * with "grid" becomes "columns" and an unknown layout becomes "left".
 */
private fun kindLayout(kind: String, layout: String): String {
  val values = requireNotNull(NATIVE_PAGE_KIND_LAYOUTS[kind])
  if (layout in values) return layout
  return if (kind == "logos") when (layout) { "list", "cards", "split", "columns" -> "grid"; else -> "row" }
  else if (kind == "testimonial") when (layout) { "row", "grid", "list", "split", "columns" -> "cards"; else -> "single" }
  else when (layout) { "poster", "single", "row", "full" -> "center"; "grid", "cards", "split" -> "columns"; else -> "left" }
}

/** Swaps text and logo strip rows; any failed check yields null. */
fun nativePageKindConversion(target: NativePageSlideRow): NativePageKindConversion? =
  if (target.type !in setOf("text", "logostrip")) null else nativePageKindConversion(target, if (target.type == "text") "logostrip" else "text")

/** Converts the row to the destination type, parking the current settings; null when any check fails. */
fun nativePageKindConversion(target: NativePageSlideRow, destination: String): NativePageKindConversion? = runCatching {
  val source = target.type
  // Any of the three types may convert to either of the other two, and nothing else is allowed.
  require(when (source) { "text" -> destination in setOf("logostrip", "testimonials"); "logostrip" -> destination in setOf("text", "testimonials"); "testimonials" -> destination in setOf("logostrip", "text"); else -> false })
  require(target.id !in setOf("pages", "blocks") && target.pageId != "pages")
  // A null config throws here, and the conversion yields null.
  val config = target.config!!
  kindConfig(config, target.type)
  val kind = when (destination) { "text" -> "text"; "logostrip" -> "logos"; else -> "testimonial" }
  // Parked is copied through its string form, so the source config stays untouched.
  val parked = config.optJSONObject("parked")?.let { JSONObject(it.toString()) } ?: JSONObject()
  // Settings parked earlier for the destination are checked and restored, and their saved
  // "_layout" takes precedence over the current layout.
  val previous = if (parked.has(destination)) parked.getJSONObject(destination).also { kindSettings(it, destination, true) } else null
  val carriedLayout = previous?.opt("_layout") as? String
  val settings = previous?.let { JSONObject(it.toString()).apply { remove("_layout") } }
    ?: JSONObject().apply { if (destination == "text") put("personalSlot", false) }
  // Converting text with layout "left" parks its settings plus "_layout":"left" under "text"; the
  // destination's entry is removed because its settings are restored on the row.
  parked.put(target.type, JSONObject(config.toString()).apply { kindEnv.forEach { remove(it) }; put("_layout", config.getString("layout")) })
  parked.remove(destination)
  require(parked.length() <= 4 && nativePageKindJsonBudget(parked) <= 20_000L)
  // Slots are copied as they are, and role is reset to the default for the new kind.
  val object_ = settings.put("", 2).put("kind", kind).put("layout", kindLayout(kind, carriedLayout ?: config.getString("layout")))
    .put("slots", JSONObject(config.getJSONObject("slots").toString()))
    .put("role", when (kind) { "logos" -> "logos"; "testimonial" -> "proof"; else -> "story" })
  // An empty touched array is dropped rather than copied.
  config.optJSONArray("touched")?.takeIf { it.length() > 0 }?.let { object_.put("touched", JSONArray(it.toString())) }
  if (config.has("hidden")) object_.put("hidden", config.get("hidden"))
  if (parked.length() > 0) object_.put("parked", parked)
  // The new object must pass the same checks as a stored destination config, or the whole
  // conversion yields null.
  kindConfig(object_, destination)
  NativePageKindConversion(destination, object_.toString())
}.getOrNull()
