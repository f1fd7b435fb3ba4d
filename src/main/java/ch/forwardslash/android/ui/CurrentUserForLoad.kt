/*
 * Returns the API's current-user response unchanged for loading.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun currentUserForLoad(api: ForwardslashApi): ApiResponse = api.currentUser()
