/*
 * Fetches a native page's API response by page ID, returned unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun loadNativePage(api: ForwardslashApi, pageId: String): ApiResponse = api.getNativePage(pageId)
