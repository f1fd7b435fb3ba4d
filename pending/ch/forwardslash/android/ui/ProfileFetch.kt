/*
 * Asks the API for the current user and returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

private suspend fun fetchCurrentProfile(api: ForwardslashApi): ApiResponse = api.currentUser()
