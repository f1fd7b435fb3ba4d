/*
 * Fetches one native calendar event through the API, keyed by the id of the command's original.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCalendarCommand

internal fun loadNativeCalendarEvent(api: ForwardslashApi, command: NativeCalendarCommand): ApiResponse =
    api.getNativeCalendarEvent(command.original!!.id)
