/*
 * Thin suspend wrapper that asks the API for one export job's status and returns the response
 * unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchExportStatus(api: ForwardslashApi, job: String): ApiResponse =
  api.getExportStatus(job)
