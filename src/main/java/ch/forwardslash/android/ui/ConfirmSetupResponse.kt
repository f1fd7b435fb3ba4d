/*
 * Sends the payload and key to the API's two-factor confirmation call and returns the response
 * unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import org.json.JSONObject

internal suspend fun confirmSetupResponse(api: ForwardslashApi, payload: JSONObject, key: String): ApiResponse =
    api.confirmAccountTwoFactor(payload, key)
