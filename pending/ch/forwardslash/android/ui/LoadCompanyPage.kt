/*
 * Requests one page of companies starting at the cursor, filtered by the current search text.
 * Blank search text is sent as null.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun loadCompanyPage(
    api: ForwardslashApi,
    cursor: String?,
    activeSearch: MutableState<String>,
): ApiResponse {
    val search = readActiveSearch(activeSearch)
    return api.listCompanies(cursor = cursor, search = search.ifBlank { null })
}
