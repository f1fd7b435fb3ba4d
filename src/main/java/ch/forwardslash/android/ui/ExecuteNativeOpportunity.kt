/*
 * Sends a native opportunity command to the API for execution and returns the raw response
 * unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeOpportunityCommand

internal fun executeNativeOpportunity(api: ForwardslashApi, command: NativeOpportunityCommand): ApiResponse {
    return api.executeNativeOpportunity(command)
}
