/*
 * Makes the same workspace domain rate request as loadPrice and returns its response.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun startPricing(api: ForwardslashApi): ApiResponse {
    return api.getWorkspaceDomainRate()
}
