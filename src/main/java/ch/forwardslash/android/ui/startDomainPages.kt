/*
 * Loads the pages of the domain that a command names.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceDomainCommand

suspend fun startDomainPages(api: ForwardslashApi, command: WorkspaceDomainCommand): ApiResponse {
    // requireNotNull throws IllegalArgumentException before any request is made if domainId is
    // null.
    return api.getWorkspaceDomainPages(requireNotNull(command.domainId))
}
