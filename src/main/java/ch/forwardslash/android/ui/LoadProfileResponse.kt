/*
 * Returns the API's response for the current user, with no further handling.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun loadProfileResponse(api: ForwardslashApi): ApiResponse = api.currentUser()
