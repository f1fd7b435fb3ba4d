/*
 * Loads a Companies module record by id; a null company id throws before any request.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal fun fetchModuleRecord(api: ForwardslashApi, companyId: String?): ApiResponse {
    return api.getModuleRecord("Companies", companyId!!)
}
