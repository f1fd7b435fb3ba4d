/*
 * Requests one page of contacts belonging to the given company, starting at the cursor. Pass null
 * for the first page.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchCompanyContacts(
        api: ForwardslashApi,
        cursor: String?,
        currentCompany: CrmCompany,
): ApiResponse = api.listContacts(
        cursor = cursor,
        companyId = currentCompany.id,
)
