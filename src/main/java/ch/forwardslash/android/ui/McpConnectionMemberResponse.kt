/*
 * Fetches the current user from the API on the IO dispatcher and returns the raw response.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun memberResponse(api: ForwardslashApi): ApiResponse =
    withContext(Dispatchers.IO) { api.currentUser() }
