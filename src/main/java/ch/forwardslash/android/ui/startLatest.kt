/*
 * Makes the same workspace domains request as loadDomains and returns its response.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun startLatest(api: ForwardslashApi): ApiResponse {
    return api.getWorkspaceDomains()
}
