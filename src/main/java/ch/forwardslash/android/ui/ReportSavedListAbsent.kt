/*
 * Suspending wrapper that fetches the results of the saved list with the given id.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun reportSavedListAbsent(api: ForwardslashApi, id: String): ApiResponse = api.getReportSavedListResults(id)
