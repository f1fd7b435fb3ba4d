/*
 * Fetches the signed-in user's profile through the API's current-user call.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun currentProfile(api: ForwardslashApi): ApiResponse =
    api.currentUser()
