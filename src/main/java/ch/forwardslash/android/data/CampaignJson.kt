/*
 * Checks for the campaign JSON the builder and drafts read: exact key sets, bounded text, whole
 * numbers, timestamps and bounded rows, and the stable text form (sorted keys) sent and compared.
 */
package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each checker either returns the accepted value or throws, so a caller can wrap a whole parse in
 * runCatching and treat any failure as a rejected reply. Text, numbers and equality all go through
 * schemaCapture, so every check reads a value the same way.
 */
internal fun campaignStable(value: JSONObject): String = schemaCapture(value).json()

/**
 * Both sides are compared by their captured text, so two objects whose keys differ only in order
 * compare equal.
 */
internal fun campaignEqual(left: Any?, right: Any?): Boolean = schemaCapture(left).json() == schemaCapture(right).json()

internal fun campaignKeys(value: JSONObject): Set<String> = value.keys().asSequence().toSet()

/**
 * With required {a} and optional {b}, the key sets {a} and {a,b} pass, while {b} and {a,c} fail.
 */
internal fun campaignExact(value: JSONObject, required: Set<String>, optional: Set<String> = emptySet()) =
    require(campaignKeys(value).let { it.containsAll(required) && (required + optional).containsAll(it) })

internal fun campaignText(value: Any?, max: Int = CAMPAIGN_SCHEMA_MAX_BYTES, empty: Boolean = true): String =
    schemaCapture(value).text(max, empty)

/**
 * The default upper bound is 2^53−1, the largest integer a double holds exactly.
 */
internal fun campaignWhole(value: Any?, min: Long = 0, max: Long = 9007199254740991L): Long =
    schemaCapture(value).whole(min, max)

internal fun campaignDate(value: Any?): String = campaignText(value, 100, false).also(::schemaTimestamp)

/**
 * Both a Kotlin null and JSONObject.NULL give null without calling check.
 */
internal fun <T> campaignNullable(value: Any?, check: (Any) -> T): T? =
    if (value == null || value == JSONObject.NULL) null else check(value)

internal fun campaignRows(value: Any?, max: Int, check: (JSONObject) -> Unit): List<JSONObject> {
    // A value that is not an array throws instead of being read as empty.
    val rows = value as? JSONArray ?: throw IllegalArgumentException("Expected a bounded list.")
    require(rows.length() <= max)
    // An element that is not an object throws a ClassCastException here.
    return (0 until rows.length()).map { (rows[it] as JSONObject).also(check) }
}

internal fun campaignTrim(value: String): String = value.trim { it in schemaTrimCharacters }
