/*
 * Suspends while asking the API for the current user, then returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun writeProfile(
    api: ForwardslashApi,
): ApiResponse = api.currentUser()
