/*
 * Fetches the current user through the API and returns the response as received, without checking
 * it.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchProfileOnLoad(api: ForwardslashApi): ApiResponse =
    api.currentUser()
