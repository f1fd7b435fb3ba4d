/*
 * Fetches notification preferences from the API, returning its ApiResponse unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun loadNotificationPreferencesResponse(api: ForwardslashApi): ApiResponse = api.getNotificationPreferences()
