/*
 * Returns the API's current-user response unchanged, exactly as loadProfile does.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun writeProfile(api: ForwardslashApi): ApiResponse = api.currentUser()
