/*
 * Asks the API for the saved report lists and returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun loadSavedListsResponse(api: ForwardslashApi): ApiResponse =
    api.listReportSavedLists()
