/*
 * Fetches one native meeting notes task by ID and returns the API's response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchNativeMeetingTask(api: ForwardslashApi, taskId: String): ApiResponse =
    api.getNativeMeetingNotesTask(taskId)
