/*
 * Suspending wrapper that fetches the collection of report saved lists.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun reportSavedListCollection(api: ForwardslashApi): ApiResponse = api.listReportSavedLists()
