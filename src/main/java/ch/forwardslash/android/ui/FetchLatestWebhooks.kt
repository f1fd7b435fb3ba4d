/*
 * Makes the same native-webhook request as fetchWebhooks and returns the API's ApiResponse
 * directly.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchLatestWebhooks(api: ForwardslashApi): ApiResponse = api.getNativeWebhooks()
