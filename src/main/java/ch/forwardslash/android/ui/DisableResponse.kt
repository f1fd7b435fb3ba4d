/*
 * Sends the payload and key to the API's two-factor disable call and returns the response
 * unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import org.json.JSONObject

internal suspend fun disableResponse(api: ForwardslashApi, payload: JSONObject, key: String): ApiResponse =
    api.disableAccountTwoFactor(payload, key)
