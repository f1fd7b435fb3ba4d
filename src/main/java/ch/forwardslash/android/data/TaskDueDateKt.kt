/*
 * Converts a wall-clock due time into an ISO-8601 instant string, and formats such strings for
 * display in a given zone and locale.
 */
@file:JvmName("TaskDueDateKt")

package ch.forwardslash.android.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

fun taskDueAtInstant(localDateTime: LocalDateTime, zoneId: ZoneId): String? {
    val offsets = zoneId.rules.getValidOffsets(localDateTime)
    // A time skipped by a daylight-saving gap has no valid offset, so it yields null.
    if (offsets.isEmpty()) {
        return null
    }
    // In an overlap, the first valid offset returned by the zone rules is chosen.
    return ZonedDateTime.ofLocal(
        localDateTime,
        zoneId,
        offsets.first(),
    ).toInstant().toString()
}

fun formatTaskDueAt(
    instant: String,
    zoneId: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
): String? {
    // An unparseable instant string gives null rather than an exception.
    return runCatching {
        DateTimeFormatter.ofLocalizedDateTime(
            FormatStyle.MEDIUM,
            FormatStyle.SHORT,
        )
            .withLocale(locale)
            .format(
                ZonedDateTime.ofInstant(
                    Instant.parse(instant),
                    zoneId,
                ),
            )
    }.getOrNull()
}
