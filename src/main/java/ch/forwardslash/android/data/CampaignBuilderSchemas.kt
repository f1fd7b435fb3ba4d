/*
 * Checks and normalises campaign JSON held in org.json objects. schemaCapture first copies an
 * org.json tree into SchemaValue nodes. Typed accessors such as obj, array, text, choice, bool and
 * whole then check shape, bounds and allowed values, and throw IllegalArgumentException on any
 * mismatch. The default builders pass fixed JSON through the same parse functions, so defaults
 * meet the same checks as loaded data. The save helpers compare a draft with its saved baseline:
 * an audience policy gets a new version only when a non-identity field changed, and each canvas
 * node is checked against the workspace capabilities.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal
import java.math.BigInteger
import java.time.DateTimeException
import java.time.LocalDate
import java.util.Collections
import java.util.IdentityHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

const val CAMPAIGN_SCHEMA_MAX_BYTES = 200 * 1024
/**
 * This is 2^53 − 1, the largest integer a double holds exactly, and it is the default upper bound
 * in whole.
 */
private const val SCHEMA_SAFE_INTEGER = 9007199254740991L
/**
 * defaultCampaignOrchestration builds one step from each of the first six kinds, in this order.
 */
val CAMPAIGN_SCHEMA_STEP_KINDS = schemaFrozen(listOf("landing_page", "form", "email", "calling_list", "call_script", "follow_up", "webinar", "event"))
/**
 * Capability parsing accepts draftNodeKinds only from this list, and allows at most ten with no
 * duplicates, which matches this list's size.
 */
val CAMPAIGN_SCHEMA_NODE_KINDS = schemaFrozen(listOf("list", "email", "message", "call", "page", "youtube", "booking", "research", "task", "filter"))
internal val schemaConditions = setOf("always", "if_opened", "if_not_replied", "manual_review")
internal val schemaSignals = setOf("meeting.booked", "page.form_submitted", "email.replied", "page.cta_clicked", "link.clicked")
private val schemaOperators = setOf("eq", "neq", "contains", "not_contains", "starts_with", "ends_with", "gt", "gte", "lt", "lte", "in", "not_in", "is_null", "is_not_null", "is_true", "is_false")
internal val schemaResources = mapOf("list" to "list", "email" to "campaign_email", "call" to "call_script", "page" to "page", "booking" to "meeting_type", "research" to "contact", "task" to "task_template")
/**
 * Each code point here lies below 0x10000, so each one adds exactly one char to the string.
 */
internal val schemaTrimCharacters = buildString {
  listOf(0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x20, 0xa0, 0x1680, 0x2000, 0x2001, 0x2002, 0x2003, 0x2004, 0x2005, 0x2006, 0x2007, 0x2008, 0x2009, 0x200a, 0x2028, 0x2029, 0x202f, 0x205f, 0x3000, 0xfeff)
    .forEach { appendCodePoint(it) }
}

/**
 * The values are copied before wrapping, so later changes to the source collection never appear in
 * the returned list.
 */
internal fun <T> schemaFrozen(values: Collection<T>): List<T> = Collections.unmodifiableList(ArrayList(values))

fun parseCampaignOrchestration(value: JSONObject): CampaignOrchestration = CampaignOrchestration.parse(value)
fun parseCampaignAudiencePolicy(value: JSONObject): CampaignAudiencePolicy = CampaignAudiencePolicy.parse(value)
fun parseCampaignCanvas(value: JSONObject): CampaignCanvas = CampaignCanvas.parse(value)

fun parseCampaignCapabilities(value: JSONObject): CampaignCapabilities {
  val root = schemaCapture(value).obj().exact("campaignCanvasV1", "test", "activate", "draftNodeKinds", "message", "call")
  // Turning the list into a set catches duplicates: for example, two "email" entries give a set of
  // size 1 against a list of size 2, and the require fails.
  val draftKinds = root["draftNodeKinds"].array(10).map { it.choice(CAMPAIGN_SCHEMA_NODE_KINDS) }.also { require(it.toSet().size == it.size) }
  val message = root["message"].obj().exact("sms", "linkedInManual")
  val call = root["call"].obj().exact("human", "dialler", "aiAgent")
  // aiAgent is parsed and stored, but campaignCanvasForSave only consults human and dialler.
  return CampaignCapabilities(root["campaignCanvasV1"].bool(), root["test"].bool(), root["activate"].bool(), draftKinds, CampaignMessageCapabilities(message["sms"].bool(), message["linkedInManual"].bool()), CampaignCallCapabilities(call["human"].bool(), call["dialler"].bool(), call["aiAgent"].bool()))
}

/**
 * Every step gets an id equal to its kind and waitDays 0. Only the first step runs "always"; the
 * other five wait for "manual_review".
 */
@Throws(JSONException::class)
fun defaultCampaignOrchestration(): CampaignOrchestration = parseCampaignOrchestration(
  JSONObject()
    .put("schemaVersion", 1)
    .put("ownerId", JSONObject.NULL)
    .put("teamMemberIds", JSONArray())
    .put("steps", JSONArray(CAMPAIGN_SCHEMA_STEP_KINDS.take(6).mapIndexed { index, kind -> JSONObject().put("id", kind).put("kind", kind).put("condition", if (index == 0) "always" else "manual_review").put("waitDays", 0).put("enabled", true) }))
    .put("linkedSequence", JSONObject.NULL),
)

/**
 * Starts at version 0 with recent-contact exclusion switched off, keeping 3 months as the preset
 * amount.
 */
@Throws(JSONException::class)
fun emptyCampaignAudiencePolicy(): CampaignAudiencePolicy = parseCampaignAudiencePolicy(JSONObject().put("version", 0).put("recentContact", JSONObject().put("enabled", false).put("amount", 3).put("unit", "months")).put("excludedListIds", JSONArray()).put("excludedContactIds", JSONArray()).put("excludedCompanyIds", JSONArray()).put("suggestionDecisions", JSONObject()).put("updatedAt", JSONObject.NULL).put("updatedBy", JSONObject.NULL))

fun emptyCampaignCanvas(): CampaignCanvas = parseCampaignCanvas(JSONObject().put("schemaVersion", 1).put("nodes", JSONArray()).put("edges", JSONArray()).put("goalOverride", JSONObject.NULL).put("preset", JSONObject.NULL))

@Throws(JSONException::class)
fun campaignAudienceForSave(value: CampaignAudiencePolicy, baseline: CampaignAudiencePolicy): CampaignAudiencePolicy {
  // Both policies go through toJson and capture, so the comparison uses the same serialised form
  // on each side.
  val current = schemaCapture(value.toJson()).obj()
  val saved = schemaCapture(baseline.toJson()).obj()
  val identity = setOf("version", "updatedAt", "updatedBy")
  // Dropping version and update fields means a save that changes only identity metadata returns
  // the baseline unchanged, with no version bump.
  if (SchemaObject(current.fields - identity).json() == SchemaObject(saved.fields - identity).json()) return baseline
  // The saved version is capped at 2^53 − 2 so that adding one stays within the safe integer
  // range. For example, a baseline at version 4 gives version 5, and the update fields are reset
  // to null.
  return parseCampaignAudiencePolicy(value.toJson().put("version", saved["version"].whole(max = 9007199254740990) + 1).put("updatedAt", JSONObject.NULL).put("updatedBy", JSONObject.NULL))
}

@Throws(JSONException::class)
fun campaignCanvasForSave(value: CampaignCanvas, baseline: CampaignCanvas?, capabilities: CampaignCapabilities): CampaignCanvas {
  // An unchanged canvas returns before any capability check, so it can still be saved in a
  // workspace where canvas editing is off.
  if (value.contentEquals(baseline)) return baseline!!
  require(capabilities.campaignCanvasV1) { "Canvas editing is unavailable in this workspace." }
  // This maps saved node id to node JSON, allowing up to 100 nodes with ids of at most 80 chars.
  // If ids repeat, associateBy keeps the last one.
  val savedNodes = baseline?.let { schemaCapture(it.toJson()).obj()["nodes"].array(100) }.orEmpty().associateBy { it.obj()["id"].text(80) }
  schemaCapture(value.toJson()).obj()["nodes"].array(100).forEach { nodeValue ->
    val node = nodeValue.obj()
    val kind = node["kind"].text(80)
    val previous = savedNodes[node["id"].text(80)]?.obj()
    // This is true only when a saved node with the same id has the same kind. A new node, or one
    // whose kind changed, must use a kind that the workspace may draft.
    val unchanged = previous?.get("kind") == node["kind"]
    require(unchanged || kind in capabilities.draftNodeKinds) { "This node kind is unavailable." }
    // Channel and mode only need checking when the node is new or its config changed.
    if (!unchanged || previous!!["config"].json() != node["config"].json()) {
      val config = node["config"].obj()
      // A "sms" channel needs the sms capability; any other channel is checked against
      // linkedInManual.
      if (kind == "message") require(if (config["channel"].text(80) == "sms") capabilities.message.sms else capabilities.message.linkedInManual)
      // A "human" mode needs the human capability; every other mode is checked against dialler.
      if (kind == "call") require(if (config["mode"].text(80) == "human") capabilities.call.human else capabilities.call.dialler)
    }
    // A task node may carry a resource only when it is an existing task whose resource JSON is
    // unchanged. A new task node, or a changed template choice, must leave resource null.
    require(kind != "task" || node["resource"] == SchemaNull || unchanged && previous!!["resource"].json() == node["resource"].json()) { "Selecting a task template is unavailable." }
  }
  return value
}

internal fun SchemaValue.obj(): SchemaObject = this as? SchemaObject ?: throw IllegalArgumentException("Expected a Campaign object.")

internal fun SchemaValue.array(max: Int): List<SchemaValue> = ((this as? SchemaArray)?.values ?: throw IllegalArgumentException("Expected a bounded list.")).also { require(it.size <= max) }

/**
 * Length is counted in UTF-16 chars. Empty text is rejected unless empty is true.
 */
internal fun SchemaValue.text(max: Int, empty: Boolean = false): String = ((this as? SchemaText)?.value ?: throw IllegalArgumentException("Expected text.")).also { require(it.length <= max && (empty || it.length > 0)) }

/**
 * There is no length cap here, because membership in allowed already limits the value.
 */
internal fun SchemaValue.choice(allowed: Collection<String>): String = text(Int.MAX_VALUE).also { require(it in allowed) }

internal fun SchemaValue.bool(): Boolean = (this as? SchemaBoolean)?.value ?: throw IllegalArgumentException("Expected a boolean.")

/**
 * check runs only for non-null values, so null always passes.
 */
internal fun SchemaValue.nullable(check: (SchemaValue) -> Unit) {
  if (this != SchemaNull) check(this)
}

/**
 * Bounds are inclusive, and the value must have no fractional part. For example, 3.0 strips to 3
 * with scale 0 and passes, while 2.50 strips to 2.5 with scale 1 and fails. A non-number throws
 * "Expected a whole number."
 */
internal fun SchemaValue.whole(min: Long = 0, max: Long = SCHEMA_SAFE_INTEGER): Long = (this as? SchemaNumber)?.value?.let { number ->
  require(number >= min.toBigDecimal() && number <= max.toBigDecimal() && number.stripTrailingZeros().scale() <= 0)
  number.longValueExact()
} ?: throw IllegalArgumentException("Expected a whole number.")

internal fun SchemaValue.opaque(max: Int = 80): String = text(max).also {
  // The first char must be a letter or digit; after that, colons, underscores and hyphens are also
  // allowed.
  require(Regex("[A-Za-z0-9][A-Za-z0-9:_-]*").matches(it))
}

// Normalises a filter tree: at most two levels of and/or groups, children sorted by their JSON form.
internal fun schemaFilter(value: SchemaValue, depth: Int, leaves: IntArray): SchemaObject {
  val filter = value.obj()
  if ("and" in filter.fields || "or" in filter.fields) {
    val key = if ("and" in filter.fields) "and" else "or"
    filter.exact(key)
    // A group may sit at depth 0 or 1, so a group nested inside two groups is rejected.
    require(depth < 2)
    // A group must have between 1 and 100 children.
    val children = filter[key].array(100).also { require(it.isNotEmpty()) }.map { schemaFilter(it, depth + 1, leaves) }.sortedBy { it.json() }
    return SchemaObject(mapOf(key to SchemaArray(children)))
  }
  // A leaf must have exactly field and op, plus an optional value. The value itself is not checked
  // here.
  require(filter.fields.keys == setOf("field", "op") || filter.fields.keys == setOf("field", "op", "value"))
  filter["field"].text(300)
  filter["op"].choice(schemaOperators)
  // leaves is shared across the whole recursion, so the limit of 100 applies to every leaf in the
  // tree, not to each group.
  require(++leaves[0] <= 100)
  return filter
}

// Copies org.json values into schema values, rejecting cycles, subclasses, deep nesting and numbers that do not round-trip through a double.
internal fun schemaCapture(input: Any?): SchemaValue {
  // This holds only the containers on the current path, and each one is removed in finally. A
  // container shared by two branches is therefore accepted, and only a true cycle fails seen.add.
  val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
  fun copy(value: Any?, depth: Int): SchemaValue {
    if (value == null || value == JSONObject.NULL) return SchemaNull
    return when (value) {
      is String -> SchemaText(value)
      is Boolean -> SchemaBoolean(value)
      is Number -> {
        val decimal = when (value) {
          is BigDecimal -> value
          is BigInteger -> BigDecimal(value)
          is Byte, is Short, is Int, is Long -> BigDecimal.valueOf(value.toLong())
          is Double -> {
            require(value.isFinite())
            BigDecimal.valueOf(value)
          }
          is Float -> {
            require(value.isFinite())
            BigDecimal(value.toString())
          }
          else -> throw IllegalArgumentException("Unsupported JSON number.")
        }
        require(decimal.abs() <= BigDecimal.valueOf(Double.MAX_VALUE)) { "Nonfinite JSON number." }
        val native = decimal.toDouble()
        // The number must survive a trip through a double. For example, the Long 9007199254740993
        // becomes 9007199254740992.0, the comparison fails, and it is rejected; BigDecimal 0.1
        // maps to 0.1 and back, so it is kept.
        require(native.isFinite() && decimal.compareTo(BigDecimal.valueOf(native)) == 0) { "JSON number is not a native round-trip fixed point." }
        SchemaNumber(decimal)
      }
      is JSONObject -> {
        // The exact class check rejects subclasses of JSONObject. Depth counts from 0 at the root,
        // so at most thirteen nested container levels are accepted.
        require(depth <= 12 && value.javaClass == JSONObject::class.java && seen.add(value))
        try {
          val fields = LinkedHashMap<String, SchemaValue>()
          for (key in value.keys()) {
            require(key !in fields)
            fields[key] = copy(value.get(key), depth + 1)
          }
          SchemaObject(fields)
        } finally {
          seen.remove(value)
        }
      }
      is JSONArray -> {
        require(depth <= 12 && value.javaClass == JSONArray::class.java && seen.add(value))
        try {
          // Elements are copied in index order at one level deeper than the array.
          SchemaArray((0 until value.length()).map { copy(value.get(it), depth + 1) })
        } finally {
          seen.remove(value)
        }
      }
      else -> throw IllegalArgumentException("Expected finite JSON values.")
    }
  }
  return copy(input, 0)
}

// Quotes a string as JSON, escaping control characters and unpaired surrogates.
internal fun schemaQuote(value: String): String {
  val builder = StringBuilder("\"")
  value.forEachIndexed { index, char ->
    when (char) {
      '\u000c' -> builder.append("\\f")
      '\r' -> builder.append("\\r")
      '"' -> builder.append("\\\"")
      '\\' -> builder.append("\\\\")
      '\b' -> builder.append("\\b")
      '\t' -> builder.append("\\t")
      '\n' -> builder.append("\\n")
      else -> {
        // A high surrogate counts as paired only if a low surrogate follows it, and a low
        // surrogate only if a high one comes before it.
        val paired = when {
          char.isHighSurrogate() -> index + 1 < value.length && value[index + 1].isLowSurrogate()
          char.isLowSurrogate() -> index > 0 && value[index - 1].isHighSurrogate()
          else -> true
        }
        if (char >= ' ' && paired) {
          builder.append(char)
        } else {
          builder.append("\\u").append(char.code.toString(16).padStart(4, '0'))
        }
      }
    }
  }
  return builder.append('"').toString()
}

/**
 * This only checks the value and returns nothing. It throws IllegalArgumentException for a bad
 * shape, a date that does not exist, or out-of-range time or offset fields.
 */
internal fun schemaTimestamp(value: String) {
  val match = Regex("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})").matchEntire(value)
    ?: throw IllegalArgumentException("Expected a policy timestamp.")
  val parts = match.groupValues
  try {
    // LocalDate rejects days that do not exist, such as a 30th of February, and the
    // DateTimeException is rethrown as IllegalArgumentException.
    LocalDate.of(parts[1].toInt(), parts[2].toInt(), parts[3].toInt())
  } catch (e: DateTimeException) {
    throw IllegalArgumentException("Invalid policy date.")
  }
  // The seconds limit of 59 means a leap second written as 60 is rejected.
  require(parts[4].toInt() <= 23 && parts[5].toInt() <= 59 && parts[6].toInt() <= 59)
  if (parts[7] != "Z") {
    // The offset is ±HH:MM, so hours are read from chars 1–2 and minutes from chars 4–5.
    require(parts[7].substring(1, 3).toInt() <= 23 && parts[7].substring(4, 6).toInt() <= 59)
  }
}
