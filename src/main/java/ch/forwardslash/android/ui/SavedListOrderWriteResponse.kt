/*
 * Fetches the report saved lists from the API and returns the unchanged ApiResponse.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun savedListOrderWriteResponse(api: ForwardslashApi): ApiResponse = api.listReportSavedLists()
