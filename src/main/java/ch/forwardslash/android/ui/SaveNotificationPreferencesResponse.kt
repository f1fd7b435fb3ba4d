/*
 * Sends a notification-preferences JSON payload to the API's save call, returning its ApiResponse
 * unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

import org.json.JSONObject

internal suspend fun saveNotificationPreferencesResponse(api: ForwardslashApi, payload: JSONObject): ApiResponse = api.saveNotificationPreferences(payload)
