/*
 * Fetches report saved lists through the API and returns the raw response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun reportsExplorerScreenReadListsResponse(api: ForwardslashApi): ApiResponse =
  api.listReportSavedLists()
