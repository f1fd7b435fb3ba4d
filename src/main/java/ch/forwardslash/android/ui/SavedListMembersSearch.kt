/*
 * Searches companies when the current list's entity is "company" and contacts for any other
 * entity, fetching one page of 25 matches.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeSavedViewDefinition

internal suspend fun ForwardslashApi.searchSavedListCandidates(
    current: NativeSavedViewDefinition,
    query: String
): ApiResponse =
    if (current.entity == "company") listCompanies(limit = 25, search = query)
    else listContacts(limit = 25, search = query)
