/*
 * Suspending wrapper that lists the Agents module records through the API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun reportSavedListResponse(api: ForwardslashApi): ApiResponse = api.listModule("Agents")
