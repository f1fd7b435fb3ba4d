/*
 * Lists the report's saved lists through the API and returns the response unchanged, for use by
 * the filter.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchSavedViewsForFilter(api: ForwardslashApi): ApiResponse =
    api.listReportSavedLists()
