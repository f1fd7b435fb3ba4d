/*
 * Fetches the profile for writes with currentUser, the same call used for loading.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

private suspend fun writeProfile(api: ForwardslashApi): ApiResponse = api.currentUser()
