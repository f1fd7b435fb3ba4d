/*
 * Forwards a password-change payload to the API and returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import org.json.JSONObject

internal suspend fun changePasswordResponse(api: ForwardslashApi, payload: JSONObject): ApiResponse =
    api.changeAccountPassword(payload)
