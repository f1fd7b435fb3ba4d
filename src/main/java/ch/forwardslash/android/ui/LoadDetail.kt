/*
 * Fetches one native calendar event by the id in selected and returns the raw response.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun loadDetail(
    api: ForwardslashApi,
    selected: String,
): ApiResponse = api.getNativeCalendarEvent(selected)
