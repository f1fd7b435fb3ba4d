/*
 * Fetches the current user and returns the raw response.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun loadProfile(
    api: ForwardslashApi,
): ApiResponse = api.currentUser()
