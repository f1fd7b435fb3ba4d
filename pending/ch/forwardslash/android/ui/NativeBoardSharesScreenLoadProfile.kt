/*
 * Loads the profile by fetching the current user from the api.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

private suspend fun loadProfile(api: ForwardslashApi): ApiResponse = api.currentUser()
