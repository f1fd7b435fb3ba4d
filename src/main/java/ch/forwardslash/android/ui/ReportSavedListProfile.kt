/*
 * Suspending wrapper that passes back the API's current-user response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun reportSavedListProfile(api: ForwardslashApi): ApiResponse = api.currentUser()
