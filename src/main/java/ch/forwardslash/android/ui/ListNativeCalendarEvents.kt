/*
 * Lists calendar events between the command's from and to strings, each parsed as an ISO-8601
 * instant; malformed text throws.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCalendarCommand
import java.time.Instant

internal fun listNativeCalendarEvents(api: ForwardslashApi, command: NativeCalendarCommand): ApiResponse =
    api.listCalendarEvents(Instant.parse(command.from), Instant.parse(command.to))
