/*
 * Suspends on the workspace domains list request and returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun loadDomains(api: ForwardslashApi): ApiResponse {
    return api.getWorkspaceDomains()
}
