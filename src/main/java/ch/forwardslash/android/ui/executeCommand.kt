/*
 * Hands the whole command to the API's workspace domain command call and returns that response
 * unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceDomainCommand

suspend fun executeCommand(api: ForwardslashApi, command: WorkspaceDomainCommand): ApiResponse {
    return api.executeWorkspaceDomainCommand(command)
}
