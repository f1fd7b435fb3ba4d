/*
 * Passes the given JSON object straight to the API's notification-preferences save call and
 * returns its response.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import org.json.JSONObject

internal suspend fun saveMentionDigestPreferences(api: ForwardslashApi, json: JSONObject): ApiResponse = api.saveNotificationPreferences(json)
