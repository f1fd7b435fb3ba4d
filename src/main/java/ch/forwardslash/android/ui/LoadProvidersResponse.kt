/*
 * Fetches the provider potential contacts from the API without any filter.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun loadProvidersResponse(
    api: ForwardslashApi,
): ApiResponse = api.listProviderPotentialContacts()
