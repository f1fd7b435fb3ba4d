/*
 * Requests the report schema for a named source entity from the API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun readReportSchema(
    api: ForwardslashApi,
    sourceEntity: String,
): ApiResponse = api.getReportSchema(sourceEntity)
