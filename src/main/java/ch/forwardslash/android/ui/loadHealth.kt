/*
 * Suspends on the workspace domain health request and returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun loadHealth(api: ForwardslashApi): ApiResponse {
    return api.getWorkspaceDomainHealth()
}
