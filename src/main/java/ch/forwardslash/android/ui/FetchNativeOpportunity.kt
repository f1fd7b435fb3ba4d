/*
 * Reads one native opportunity from the API, keyed by the id of the command's baseline record.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeOpportunityCommand

internal fun fetchNativeOpportunity(api: ForwardslashApi, command: NativeOpportunityCommand): ApiResponse {
    return api.getNativeOpportunity(command.baseline!!.id)
}
