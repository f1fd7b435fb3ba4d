/*
 * Suspend wrapper that returns the API's email-settings response unchanged, without parsing it.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchEmailSettings(api: ForwardslashApi): ApiResponse = api.getEmailSettings()
