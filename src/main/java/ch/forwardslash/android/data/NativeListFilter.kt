/*
 * Converts filter trees of NativeListFilterNode groups and leaves to and from a JSON filter
 * payload, checking each condition against a CrmReportField catalog. nativeListFilterPayload
 * validates and encodes a tree. parseNativeListFilter decodes stored JSON and keeps the result
 * only if encoding it again gives the same canonical text from nativeListFilterJson.
 * validateNativeListFilterBody and savedViewFilterCommand both rely on that round trip, and
 * replaceNativeListFilterNode swaps one node chosen by a path of child indices. Both directions
 * share the same limits: 100 nodes, groups nested at most twice, 1000 choices and 2000 characters.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Canonical JSON form with sorted object keys, used to compare filters structurally.
internal fun nativeListFilterJson(value: Any?): String = when (value) {
    null, JSONObject.NULL -> "null"
    is JSONObject -> value.keys().asSequence().sorted()
        .joinToString(",", "{", "}") {
            // Keys are visited in sorted order and values are canonicalised recursively, so
            // {"op":"eq","field":"x"} and {"field":"x","op":"eq"} yield identical text.
            JSONObject.quote(it) + ":" + nativeListFilterJson(value.get(it))
        }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") {
        // Array order is kept, so the same children in a different order compare as different.
        nativeListFilterJson(value.get(it))
    }
    is String -> JSONObject.quote(value)
    is Number -> JSONObject.numberToString(value)
    is Boolean -> value.toString()
    else -> error("Unsupported filter value.")
}

/**
 * Groups count as well as leaves: and[leaf, or[leaf, leaf]] gives 1 + 1 + (1 + 2) = 5.
 */
internal fun nativeListFilterCount(node: NativeListFilterNode): Int = when (node) {
    is NativeListFilterNode.Leaf -> 1
    is NativeListFilterNode.Group -> 1 + node.children.sumOf(::nativeListFilterCount)
}

/**
 * Builds a starter condition from the first field and its first operator; an empty field list or
 * empty ops list throws NoSuchElementException.
 */
internal fun nativeListFilterDefault(fields: List<CrmReportField>): NativeListFilterNode.Leaf {
    val field = fields.first()
    val operator = field.ops.first()
    // Placeholder value by kind: "0" for numbers, "-7d" for dates, "false" for booleans, otherwise
    // the first option's value or an empty string.
    val value = when {
        field.kind == "number" -> "0"
        field.kind == "date" -> "-7d"
        field.kind == "bool" || field.kind == "boolean" -> "false"
        else -> field.options.firstOrNull()?.value ?: ""
    }
    // For in/not_in the choices list is seeded with the first option value, or an empty string
    // when there are no options. The kind is recorded so the payload check can detect a later type
    // change.
    return NativeListFilterNode.Leaf(
        field.name,
        operator,
        value,
        if (operator in setOf("in", "not_in")) listOf(field.options.firstOrNull()?.value.orEmpty()) else emptyList(),
        field.kind,
    )
}

// Accepts relative day offsets such as "-7d" or ISO dates / date-times.
private fun nativeFilterDate(text: String): Boolean {
    // "-7d" passes the pattern, dropLast leaves "-7", and that lies inside the range of plus or
    // minus 100 million days.
    if (Regex("^-?\\d+d$").matches(text)) {
        return text.dropLast(1).toLongOrNull()?.let { it in -100_000_000..100_000_000 } == true
    }
    // Only text shaped like a date goes on to parsing. A plain date parses as LocalDate, a Z
    // timestamp as Instant and an offset timestamp as OffsetDateTime; anything else returns false.
    if (!Regex("^\\d{4}-\\d{2}-\\d{2}(?:T.*)?$").matches(text)) return false
    return runCatching { LocalDate.parse(text) }.isSuccess ||
        runCatching { Instant.parse(text) }.isSuccess ||
        runCatching { OffsetDateTime.parse(text) }.isSuccess
}

internal fun nativeListFilterPayload(node: NativeListFilterNode, fields: List<CrmReportField>): JSONObject {
    // The node limit is checked once for the whole tree, before any encoding.
    require(nativeListFilterCount(node) <= 100) { "A filter may contain at most 100 conditions and groups." }

    fun encode(value: NativeListFilterNode, depth: Int): JSONObject = when (value) {
        is NativeListFilterNode.Group -> {
            // The root starts at depth 1 and each nested group adds one, so a third level of
            // groups fails. Leaves keep their parent's depth. A group is encoded as {"and": [...]}
            // or {"or": [...]}.
            require(depth <= 2 && value.logic in setOf("and", "or") && value.children.isNotEmpty() && value.children.size <= 100) { "Use non-empty AND/OR groups nested at most twice." }
            JSONObject().put(value.logic, JSONArray(value.children.map {
                encode(it, if (it is NativeListFilterNode.Group) depth + 1 else depth)
            }))
        }
        is NativeListFilterNode.Leaf -> {
            // The field is looked up by name in the current catalog, and error throws
            // IllegalStateException when it is missing.
            val definition = fields.firstOrNull { it.name == value.field }
                ?: error("This filter field is unavailable. Choose a current field or explicitly replace this filter.")
            // A null kind means none was recorded, and then the type check is skipped.
            require(value.kind == null || value.kind == definition.kind) {
                "The type of ${definition.label} changed. Reselect its field to replace this condition explicitly."
            }
            require(value.op in definition.ops) { "Choose a current operator for ${definition.label}." }
            JSONObject().put("field", value.field).put("op", value.op).also { leaf ->
                // Unary operators carry no value.
                if (value.op in REPORT_UNARY_OPERATORS) return@also
                // in/not_in is checked first whatever the field kind, then number, boolean, date,
                // and plain text as the fallback.
                val encoded: Any = when {
                    value.op in setOf("in", "not_in") -> {
                        // The trim applies only to the emptiness check, so "  " is rejected but "
                        // a" is stored untrimmed.
                        require(value.choices.isNotEmpty() && value.choices.size <= 1_000 && value.choices.all { it.trim().isNotEmpty() && it.length <= 2_000 }) { "Choose between one and 1000 non-empty values, each at most 2000 characters." }
                        // When the field lists options, every choice must equal an option value;
                        // without options any text is allowed.
                        require(definition.options.isEmpty() || value.choices.all { choice -> definition.options.any { it.value == choice } }) { "Choose current values for ${definition.label}." }
                        JSONArray(value.choices)
                    }
                    definition.kind == "number" -> {
                        // "abc" fails to parse, and "NaN" parses but fails isFinite, so both
                        // throw.
                        val number = value.value.toDoubleOrNull()?.takeIf(Double::isFinite)
                            ?: throw IllegalArgumentException("Enter a finite number for ${definition.label}.")
                        if (value.field in setOf("phone_count", "email_count", "company_contact_count")) {
                            // 3.0 passes, 2.5 fails the % 1.0 test, and -1.0 fails the lower
                            // bound.
                            require(number >= 0.0 && number <= 1_000_000.0 && number % 1.0 == 0.0) { "Count filters need a whole number from 0 to 1000000." }
                        }
                        if (value.field in setOf("called_within_days", "emailed_within_days")) {
                            require(number >= 0.0) { "Activity windows need a non-negative number." }
                        }
                        number
                    }
                    // Only the exact strings "true" and "false" are accepted, and they are encoded
                    // as JSON booleans.
                    definition.kind == "bool" || definition.kind == "boolean" -> when (value.value) {
                        "true" -> true; "false" -> false; else -> error("Choose Yes or No for ${definition.label}.")
                    }
                    definition.kind == "date" -> value.value.also {
                        require(it.length <= 2_000 && nativeFilterDate(it)) {
                            if (value.field.startsWith("custom.")) {
                                "Custom date fields need an ISO date/time; relative-day values are not supported by the server."
                            } else {
                                "Enter an ISO date/time or a relative UTC-day value such as -7d."
                            }
                        }
                        // For custom.* fields a value like "-7d" passes nativeFilterDate but is
                        // then rejected here.
                        require(
                            !value.field.startsWith("custom.") || !value.value.endsWith("d"),
                        ) { "Custom date fields need an ISO date/time; relative-day values are not supported by the server." }
                    }
                    else -> {
                        require(value.value.length <= 2_000) { "Native filter text allows at most 2000 characters; larger stored values remain preserved until replaced." }
                        // Options restrict a text value in the same way they restrict choices.
                        require(definition.options.isEmpty() || definition.options.any { it.value == value.value }) { "Choose a current value for ${definition.label}." }
                        value.value
                    }
                }
                leaf.put("value", encoded)
            }
        }
    }
    return encode(node, 1)
}

/**
 * Any failure, such as malformed JSON, an unknown field, a failed require or a non-string choice,
 * makes the whole parse return null.
 */
internal fun parseNativeListFilter(
    text: String?,
    fields: List<CrmReportField>,
    attachKinds: Boolean = false,
): NativeListFilterNode? = runCatching {
    var count = 0
    fun decode(value: JSONObject, depth: Int): NativeListFilterNode {
        // count is shared across the recursion, so the 100-node limit covers the whole tree.
        require(++count <= 100)
        val keys = value.keys().asSequence().toSet()
        // A group is an object whose only key is "and" or "or"; any other object must be a leaf
        // with exactly field and op, plus value when one is needed.
        if (keys == setOf("and") || keys == setOf("or")) {
            require(depth <= 2)
            val logic = keys.single()
            val children = value.getJSONArray(logic)
            require(children.length() in 1..100)
            return NativeListFilterNode.Group(logic, List(children.length()) { index ->
                val child = children.getJSONObject(index)
                decode(child, if (child.has("and") || child.has("or")) depth + 1 else depth)
            })
        }
        require(keys == setOf("field", "op") || keys == setOf("field", "op", "value"))
        val fieldName = value.getString("field")
        val operator = value.getString("op")
        // first throws when the field is absent from the catalog, which yields null.
        val definition = fields.first { it.name == fieldName }
        val kind = definition.kind
        if (operator in REPORT_UNARY_OPERATORS) {
            require(!value.has("value"))
            // With attachKinds the current kind is stored, so a later encode against a different
            // catalog rejects a changed type.
            return NativeListFilterNode.Leaf(fieldName, operator, kind = if (attachKinds) kind else null)
        }
        // get throws when a non-unary condition has no value.
        val raw = value.get("value")
        if (operator in setOf("in", "not_in")) {
            require(raw is JSONArray)
            return NativeListFilterNode.Leaf(
                fieldName,
                operator,
                choices = List(raw.length()) { index ->
                    raw.get(index) as? String ?: error("Choice")
                },
                kind = if (attachKinds) kind else null,
            )
        }
        // The JSON type must match the kind: numbers for number fields, booleans for boolean
        // fields, strings for everything else.
        require(
            when (kind) { "number" -> raw is Number; "bool", "boolean" -> raw is Boolean; else -> raw is String },
        )
        // The raw value is turned into text, so JSON true becomes "true" and a number keeps its
        // JSON text.
        return NativeListFilterNode.Leaf(
            fieldName,
            operator,
            raw.toString(),
            kind = if (attachKinds) kind else null,
        )
    }
    require(text != null)
    val root = decode(JSONObject(text), 1)
    // Only accept filters that re-encode to exactly the stored JSON.
    require(nativeListFilterJson(nativeListFilterPayload(root, fields)) == nativeListFilterJson(JSONObject(text)))
    root
}.getOrNull()

/**
 * Follows the path of child indices; at the end the node found must equal expected before it is
 * replaced, so an edit based on a stale tree throws. Siblings are reused, and only the groups
 * along the path are copied.
 */
internal fun replaceNativeListFilterNode(
    root: NativeListFilterNode,
    path: List<Int>,
    expected: NativeListFilterNode,
    replacement: NativeListFilterNode,
): NativeListFilterNode {
    if (path.isEmpty()) {
        require(root == expected) { "The local filter changed. Review its current conditions." }
        return replacement
    }
    // A non-empty path that reaches a leaf throws here.
    val group = root as? NativeListFilterNode.Group ?: throw IllegalArgumentException("Failed requirement.")
    val index = path.first()
    require(index in group.children.indices)
    return group.copy(
        children = group.children.mapIndexed { itemIndex, child ->
            if (itemIndex == index) replaceNativeListFilterNode(child, path.drop(1), expected, replacement) else child
        },
    )
}

/**
 * Reports failure as false instead of throwing. It parses with originalFields and kinds attached,
 * then encodes with fields, so a field whose kind, operators or options differ between the two
 * catalogs makes it false.
 */
fun validateNativeListFilterBody(
    body: JSONObject,
    entity: String,
    fields: List<CrmReportField>,
    originalFields: List<CrmReportField> = fields,
): Boolean = runCatching {
    require(body.has("filter") && entity in REPORT_LIST_ENTITIES)
    if (body.isNull("filter")) {
        // A null filter is accepted only for company and contact entities.
        require(entity in setOf("company", "contact"))
    } else {
        val filter = body.getJSONObject("filter")
        val root = requireNotNull(parseNativeListFilter(filter.toString(), originalFields, attachKinds = true))
        require(nativeListFilterJson(nativeListFilterPayload(root, fields)) == nativeListFilterJson(filter))
    }
    true
}.getOrDefault(false)

internal fun savedViewFilterCommand(
    workspaceId: String,
    actorId: String,
    view: NativeSavedViewDefinition,
    filter: NativeListFilterNode?,
    fields: List<CrmReportField>,
): SavedViewWriteCommand {
    // Requires a matching workspace, a view the caller can manage, and a version from 1 to
    // Int.MAX_VALUE - 1.
    require(view.workspaceId == workspaceId && view.canManage && view.version in 1..Int.MAX_VALUE - 1)
    // Snapshot the field catalog so later changes don't affect the command.
    val catalog = fields.map { field ->
        field.copy(ops = field.ops.toList(), options = field.options.map { option -> option.copy() })
    }
    // The body is {"version": n, "filter": payload or JSON null}, and each command gets a fresh
    // random UUID. savedViewWriteRequest runs on the command before it is returned, and anything
    // it throws propagates.
    return SavedViewWriteCommand(
        "filter",
        workspaceId,
        actorId,
        view.copy(),
        JSONObject().put("version", view.version).put("filter", filter?.let { nativeListFilterPayload(it, catalog) } ?: JSONObject.NULL).toString(),
        UUID.randomUUID().toString(),
        catalog,
    ).also(::savedViewWriteRequest)
}
