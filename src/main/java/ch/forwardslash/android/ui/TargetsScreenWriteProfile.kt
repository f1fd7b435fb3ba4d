package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

/**
 * Fetches the current user's profile through the API, suspending until the response arrives.
 */
internal suspend fun TargetsScreenWriteProfile(api: ForwardslashApi): ApiResponse =
    api.currentUser()
