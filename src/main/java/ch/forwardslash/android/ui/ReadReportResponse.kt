/*
 * Fetches one page of native report query results through the API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeReportQuery

/**
 * The cursor is passed through unchanged, with no checks here.
 */
internal suspend fun readReportResponse(
    api: ForwardslashApi,
    query: NativeReportQuery,
    cursor: String,
): ApiResponse = api.readNativeReportQuery(query, cursor)
