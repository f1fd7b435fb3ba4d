/*
 * Loads the signed-in user's profile by asking the API for the current user.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

private suspend fun loadProfile(api: ForwardslashApi): ApiResponse =
    api.currentUser()
