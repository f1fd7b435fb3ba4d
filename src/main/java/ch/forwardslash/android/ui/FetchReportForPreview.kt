/*
 * Runs the given native report query through the API and returns its response without any further
 * processing.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeReportQuery

internal suspend fun fetchReportForPreview(
    api: ForwardslashApi,
    query: NativeReportQuery
): ApiResponse = api.readNativeReportQuery(query)
