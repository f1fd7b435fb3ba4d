/*
 * Calls api.currentUser on the IO dispatcher and suspends until its ApiResponse returns.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeProfile(api: ForwardslashApi): ApiResponse =
    withContext(Dispatchers.IO) { api.currentUser() }
