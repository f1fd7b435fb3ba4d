/*
 * Sends a template command to the API and returns the raw response for callers to inspect.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeTemplateCommand

internal suspend fun executeTemplateCommand(
    api: ForwardslashApi,
    command: NativeTemplateCommand,
): ApiResponse = api.executeNativeTemplateCommand(command)
