/*
 * Fetches the current user from the API and returns the raw response as is.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun savedListOrderWriteProfile(api: ForwardslashApi): ApiResponse = api.currentUser()
