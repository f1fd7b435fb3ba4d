/*
 * Makes the same current user request as loadProfile and returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun startProfile(api: ForwardslashApi): ApiResponse {
    return api.currentUser()
}
