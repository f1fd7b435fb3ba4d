/*
 * Suspends on the workspace domain rate request and returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun loadPrice(api: ForwardslashApi): ApiResponse {
    return api.getWorkspaceDomainRate()
}
