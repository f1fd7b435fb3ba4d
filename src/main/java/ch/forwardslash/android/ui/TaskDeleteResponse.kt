/*
 * Sends a delete request for the task's id with the given idempotency key and returns the API
 * response as is.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CrmTask
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun taskDeleteResponse(
    api: ForwardslashApi,
    task: CrmTask,
    key: String,
): ApiResponse = api.deleteTask(task.id, key)
