/*
 * Wraps the API's retention-runs fetch as a suspending callable that returns the raw ApiResponse.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal class LoadRetentionRunsResponse(
    private val api: ForwardslashApi,
) {
    suspend operator fun invoke(): ApiResponse =
        api.getRetentionRuns()
}
