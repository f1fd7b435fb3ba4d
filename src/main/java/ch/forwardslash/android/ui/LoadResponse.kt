/*
 * Fetches the account's two-factor state from the API and returns the response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun loadResponse(api: ForwardslashApi): ApiResponse =
    api.getAccountTwoFactor()
