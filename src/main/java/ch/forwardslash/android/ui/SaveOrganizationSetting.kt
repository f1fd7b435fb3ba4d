/*
 * Suspends while saving one setting payload for the workspace. Each request is tagged with the
 * command's idempotency key, so every retry of one command carries the same key.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.PendingOrganizationSetting
import org.json.JSONObject

internal suspend fun saveOrganizationSetting(
    api: ForwardslashApi,
    workspaceId: String,
    payload: JSONObject,
    command: PendingOrganizationSetting
): ApiResponse =
    api.saveOrganizationSetting(workspaceId, payload, command.idempotencyKey)
