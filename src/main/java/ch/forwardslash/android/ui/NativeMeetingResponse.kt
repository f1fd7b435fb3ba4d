/*
 * Sends a native meeting command to the API and returns its response as is.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeMeetingCommand

fun nativeMeetingResponse(api: ForwardslashApi, command: NativeMeetingCommand): ApiResponse =
    api.executeNativeMeeting(command)
