/*
 * Sends one email-settings command through the API and hands its response back to the caller
 * unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.EmailSettingsCommand
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun sendEmailSettingsCommand(
    api: ForwardslashApi,
    command: EmailSettingsCommand,
): ApiResponse = api.executeEmailSettingsCommand(command)
