/*
 * Hands the whole native calendar command to the API to execute and returns its response
 * unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCalendarCommand

internal fun executeNativeCalendar(api: ForwardslashApi, command: NativeCalendarCommand): ApiResponse =
    api.executeNativeCalendar(command)
