/*
 * Fetches the profile by returning the API's current-user response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun loadProfile(api: ForwardslashApi): ApiResponse = api.currentUser()
