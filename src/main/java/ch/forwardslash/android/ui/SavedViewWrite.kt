/*
 * Passes a saved-view write command straight to the API and returns the response, with no checks
 * or retries here.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedViewWriteCommand

internal suspend fun writeSavedView(api: ForwardslashApi, command: SavedViewWriteCommand): ApiResponse =
    api.executeSavedViewWrite(command)
