/*
 * Requests calendar events between state.from and state.to, parsed as ISO-8601 instants. A
 * malformed bound throws DateTimeParseException before any request is made.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import java.time.Instant

internal suspend fun listEvents(
    api: ForwardslashApi,
    state: NativeCalendarState,
): ApiResponse = api.listCalendarEvents(
    Instant.parse(state.from),
    Instant.parse(state.to),
)
