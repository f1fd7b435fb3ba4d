/*
 * Fetches the current user profile through the API as a raw response.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun reportsExplorerScreenReadProfile(api: ForwardslashApi): ApiResponse =
  api.currentUser()
