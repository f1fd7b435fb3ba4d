/*
 * Lists the report's saved lists through the API for a preview and returns the response as
 * received.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchSavedViewsForPreview(api: ForwardslashApi): ApiResponse =
    api.listReportSavedLists()
