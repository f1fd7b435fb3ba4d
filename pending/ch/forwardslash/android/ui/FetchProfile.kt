/*
 * Suspends on the API's currentUser call and returns its ApiResponse unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

private suspend fun ForwardslashApi.fetchProfile(): ApiResponse {
	var api = this
	return api.currentUser()
}
