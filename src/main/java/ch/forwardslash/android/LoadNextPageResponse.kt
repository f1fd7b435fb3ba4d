/*
 * Requests a module listing by title, passing requestedCursor to the API along with it so the
 * listing continues from that cursor.
 */
package ch.forwardslash.android

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun loadNextPageResponse(
  api: ForwardslashApi,
  title: String,
  requestedCursor: String,
): ApiResponse = api.listModule(title, requestedCursor)
