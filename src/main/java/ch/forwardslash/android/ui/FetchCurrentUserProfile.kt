/*
 * Returns the API's current-user response unchanged, with no parsing or checks.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchCurrentUserProfile(api: ForwardslashApi): ApiResponse = api.currentUser()
