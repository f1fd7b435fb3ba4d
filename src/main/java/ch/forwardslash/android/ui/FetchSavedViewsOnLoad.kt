/*
 * Lists the report's saved lists through the API and returns the response unchanged, without
 * checking it.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchSavedViewsOnLoad(api: ForwardslashApi): ApiResponse =
    api.listReportSavedLists()
