/*
 * Begins two-factor setup with the given key and returns the API response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun startSetupResponse(api: ForwardslashApi, key: String): ApiResponse =
    api.beginAccountTwoFactor(key)
