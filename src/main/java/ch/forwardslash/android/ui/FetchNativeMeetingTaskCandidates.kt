/*
 * Asks the API for the native meeting task candidates that match a notes command, and returns its
 * response as it is.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeMeetingNotesCommand

internal suspend fun fetchNativeMeetingTaskCandidates(
    api: ForwardslashApi,
    command: NativeMeetingNotesCommand,
): ApiResponse = api.getNativeMeetingTaskCandidates(command)
