/*
 * Fetches the safety settings by delegating straight to the API client's getter.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

fun loadSafetySettingsResponse(
    api: ForwardslashApi
): ApiResponse = api.getSafetySettings()
