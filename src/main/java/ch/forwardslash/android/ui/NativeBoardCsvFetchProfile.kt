/*
 * Loads the user profile by delegating directly to the API's currentUser call.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchNativeBoardCsvProfile(api: ForwardslashApi): ApiResponse =
    api.currentUser()
