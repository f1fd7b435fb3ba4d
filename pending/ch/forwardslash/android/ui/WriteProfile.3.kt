/*
 * Gets the current user from the API and hands back the response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

private suspend fun writeProfile(api: ForwardslashApi): ApiResponse =
    api.currentUser()
