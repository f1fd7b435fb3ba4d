/*
 * Loads the company's full record from the "Companies" module. The result is a map from string
 * keys to raw JSON values.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchCompanyProfile(
        api: ForwardslashApi,
        currentCompany: CrmCompany,
): ApiResponse = api.getModuleRecord(module = "Companies", id = currentCompany.id)
