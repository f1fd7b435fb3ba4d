/*
 * Fetches the current user from the API and returns the raw response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun savedListOrderReadHoldProfile(api: ForwardslashApi): ApiResponse = api.currentUser()
