/*
 * Requests one page of a company's activities, limited to the given types and starting at cursor.
 * The search text is trimmed and sent as null when empty, so whitespace-only input applies no
 * search.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchCompanyActivities(
        api: ForwardslashApi,
        company: CrmCompany,
        cursor: String?,
        types: List<String>,
        activitySearch: MutableState<String>,
): ApiResponse = api.getCompanyActivities(
        id = company.id,
        cursor = cursor,
        types = types,
        query = activitySearch.value.trim().ifEmpty { null },
)
