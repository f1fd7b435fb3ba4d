/*
 * Requests the report schema for the entity of the current saved-view definition and returns the
 * API response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeSavedViewDefinition

internal suspend fun fetchSchemaForFilter(
    api: ForwardslashApi,
    current: NativeSavedViewDefinition
): ApiResponse = api.getReportSchema(current.entity)
