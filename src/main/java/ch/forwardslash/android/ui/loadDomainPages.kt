/*
 * Fetches the pages of one workspace domain, identified only by the given row's id.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceDomain

suspend fun loadDomainPages(api: ForwardslashApi, row: WorkspaceDomain): ApiResponse {
    return api.getWorkspaceDomainPages(row.id)
}
