/*
 * Validates single booking setting values and parses the meeting type list response into choices.
 * Both throw on bad input, and the parser turns any throw into null.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject

val NATIVE_PAGE_BOOKING_FIELDS =
  listOf("mode", "meetingTypeId", "eventAt", "capacity", "timezone", "successMessage", "showCountdown")

/**
 * Non-strings fail, as do strings outside 1 to 200 letters, digits, underscores or hyphens.
 */
private fun bookingId(value: Any?) =
  ((value as? String) ?: error("id")).also { require(it.matches(Regex("[A-Za-z0-9_-]{1,200}"))) }

/**
 * Fails on any missing or extra key.
 */
internal fun JSONObject.bookingKeys(expected: Set<String>) {
  require(keys().asSequence().toSet() == expected)
}

/**
 * eventAt is JSON null or a parseable timestamp with a Z or numeric offset. capacity is null or a
 * whole number from 1 to 100000, so 2.0 passes and 2.5 fails. Unknown fields throw.
 */
internal fun bookingValue(field: String, value: Any?) = when (field) {
  "mode" -> require(value in listOf("book", "rsvp"))
  "meetingTypeId", "successMessage" ->
    require(value is String && value.length <= if (field == "meetingTypeId") 200 else 300)
  "eventAt" -> require(
    value == JSONObject.NULL ||
      (value is String && value.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?(?:Z|[+-]\\d\\d:\\d\\d)"))) &&
      runCatching { OffsetDateTime.parse(value) }.isSuccess,
  )

  "capacity" -> require(
    value == JSONObject.NULL ||
      (value is Number && value.toString().toBigDecimal().stripTrailingZeros().scale() <= 0 &&
        value.toString().toBigDecimal() in BigDecimal.ONE..BigDecimal(100_000)),
  )

  "timezone" -> require(
    value is String && value.length in 1..100 && value in ZoneId.getAvailableZoneIds(),
  ) .also { ZoneId.of(value as String) }

  "showCountdown" -> require(value is Boolean)
  else -> error("Unsupported booking setting")
}

/**
 * Returns null unless the status is 200, ok is true, there are at most 5000 items, every item's
 * tenant matches, and all ids are distinct.
 */
fun parseNativePageBookingChoices(response: ApiResponse, workspaceId: String) = runCatching {
  require(response.status == 200)
  val root = requireNotNull(response.body)
  require(root.opt("ok") == true)
  val data = root.getJSONArray("data")
  require(data.length() <= 5_000)
  List(data.length()) {
    val item = data.getJSONObject(it)
    require(item.opt("tenantId") == workspaceId)
    val createdAt = item.get("createdAt") as String
    // Parsed only to reject malformed timestamps; the original string is kept.
    Instant.parse(createdAt)
    val name = item.get("name") as String
    require(name.length <= 1_000)
    val status = item.get("status") as String
    require(status in listOf("draft", "published", "disabled"))
    NativePageBookingChoice(bookingId(item.opt("id")), workspaceId, createdAt, name, status)
  }.also { require(it.map(NativePageBookingChoice::id).toSet().size == it.size) }
}.getOrNull()
