/*
 * Makes the same two-factor state request as loadResponse and returns the API response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun startSetupFresh(api: ForwardslashApi): ApiResponse =
    api.getAccountTwoFactor()
