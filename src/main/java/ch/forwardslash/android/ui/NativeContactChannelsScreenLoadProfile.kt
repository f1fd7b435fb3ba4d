/*
 * Fetches the current user through the API on the IO dispatcher, suspending the caller until it
 * returns.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadProfile(api: ForwardslashApi): ApiResponse =
    withContext(Dispatchers.IO) { api.currentUser() }
