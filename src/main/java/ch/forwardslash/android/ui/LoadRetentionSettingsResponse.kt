/*
 * Wraps the API's retention-settings fetch as a callable object that suspends until an ApiResponse
 * arrives.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal class LoadRetentionSettingsResponse(
    private val api: ForwardslashApi,
) {
    suspend operator fun invoke(): ApiResponse =
        api.getRetentionSettings()
}
