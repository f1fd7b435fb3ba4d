/*
 * Suspends while fetching the current organization setting values for the workspace, which may be
 * null, and returns the raw response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchSettingsValues(api: ForwardslashApi, workspaceId: String): ApiResponse =
    api.getOrganizationSettings(workspaceId)
