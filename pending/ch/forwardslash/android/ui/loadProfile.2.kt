/*
 * Suspends on the current user request and returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun loadProfile(api: ForwardslashApi): ApiResponse {
    return api.currentUser()
}
