/*
 * Fetches one module record, using the id stored under the kind name plus "Id" in the request
 * body.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import org.json.JSONObject

internal suspend fun moduleRecordResponse(
    api: ForwardslashApi,
    module: String,
    body: JSONObject,
    kind: String,
): ApiResponse = api.getModuleRecord(module, body.getString("${kind}Id"))
