/*
 * Requests a module listing by title from the API, passing no cursor, unlike loadNextPageResponse.
 */
package ch.forwardslash.android

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun moduleScreenResponse(api: ForwardslashApi, title: String): ApiResponse = api.listModule(title)
