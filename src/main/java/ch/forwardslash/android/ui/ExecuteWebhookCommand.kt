/*
 * Hands a single WebhookCommand to the API for execution and returns the resulting ApiResponse
 * unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WebhookCommand

internal suspend fun executeWebhookCommand(api: ForwardslashApi, command: WebhookCommand): ApiResponse =
    api.executeWebhookCommand(command)
