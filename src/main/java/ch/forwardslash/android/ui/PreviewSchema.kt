/*
 * Fetches the report schema for a preview, sending only the query's entity to the API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeReportQuery

internal suspend fun fetchPreviewSchema(api: ForwardslashApi, query: NativeReportQuery): ApiResponse =
    api.getReportSchema(query.entity)
