/*
 * Wraps the API's company-status request as a suspending function of a coroutine scope, ignoring
 * the scope and returning the response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

private class CompanyStatusesFetch(
    private val api: ForwardslashApi,
) : suspend (CoroutineScope) -> ApiResponse {
    override suspend fun invoke(scope: CoroutineScope): ApiResponse = api.companyStatuses()
}
