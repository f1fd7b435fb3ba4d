/*
 * Fetches a workspace's guest dialer access through the API client and returns the raw
 * ApiResponse.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun guestDialerAccessRequest(
    api: ForwardslashApi,
    workspaceId: String,
): ApiResponse = api.getGuestDialerAccess(workspaceId)
