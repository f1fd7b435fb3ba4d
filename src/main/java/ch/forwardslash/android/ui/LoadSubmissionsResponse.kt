/*
 * Wraps one page-submissions fetch as a suspend call, passing a null before through to the API
 * unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal data class LoadSubmissionsResponse(
    val api: ForwardslashApi,
    val pageId: String,
    val before: String?,
) {
    suspend operator fun invoke(): ApiResponse = api.getPageSubmissions(pageId, before)
}
