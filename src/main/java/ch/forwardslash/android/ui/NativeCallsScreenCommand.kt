/*
 * Passes a native call command straight to the API and returns its response with no local
 * handling.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCallCommand

internal suspend fun nativeCallResponse(api: ForwardslashApi, command: NativeCallCommand): ApiResponse =
    api.executeNativeCall(command)
