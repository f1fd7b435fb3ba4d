/*
 * Fetches the current user through the API for a preview and returns the response untouched.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

private suspend fun fetchProfileForPreview(api: ForwardslashApi): ApiResponse =
    api.currentUser()
