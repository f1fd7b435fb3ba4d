/*
 * Asks the API for the current user and returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchCurrentUser(api: ForwardslashApi): ApiResponse = api.currentUser()
