/*
 * Forwards to the API's native-webhook request and returns its ApiResponse unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchWebhooks(api: ForwardslashApi): ApiResponse = api.getNativeWebhooks()
