/*
 * Fetches one native opportunity by its id, suspending until the API returns.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

private suspend fun loadOpportunity(api: ForwardslashApi, id: String) = api.getNativeOpportunity(id)
