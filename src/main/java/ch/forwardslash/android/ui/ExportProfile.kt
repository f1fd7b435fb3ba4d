/*
 * Fetches the current user's profile through the API and returns the raw response.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

private suspend fun exportProfile(api: ForwardslashApi): ApiResponse =
    api.currentUser()
