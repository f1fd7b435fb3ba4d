/*
 * Fetches the report saved lists from the API and returns the raw ApiResponse unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun savedListOrderReadHoldResponse(api: ForwardslashApi): ApiResponse = api.listReportSavedLists()
