/*
 * Suspends on the API's password-mailbox discovery for address and returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun discoverResponse(api: ForwardslashApi, address: String): ApiResponse {
    return api.discoverPasswordMailbox(address)
}
