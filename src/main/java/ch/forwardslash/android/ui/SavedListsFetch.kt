/*
 * Requests the saved report lists from the API and returns the response as is.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

private suspend fun fetchSavedLists(api: ForwardslashApi): ApiResponse =
    api.listReportSavedLists()
