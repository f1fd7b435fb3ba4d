/*
 * Returns the API's current-user response unchanged before writing.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun currentUserForWrite(api: ForwardslashApi): ApiResponse = api.currentUser()
