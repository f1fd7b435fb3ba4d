/*
 * Suspends while the API connects a password mailbox from payload, returning the response
 * unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

import org.json.JSONObject

internal suspend fun connectResponse(api: ForwardslashApi, payload: JSONObject): ApiResponse {
    return api.connectPasswordMailbox(payload)
}
