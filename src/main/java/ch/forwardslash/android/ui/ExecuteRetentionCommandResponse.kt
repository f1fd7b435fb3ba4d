/*
 * Stores one RetentionCommand at construction, so every invoke suspends, sends that same command
 * through the API and returns the raw ApiResponse.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.RetentionCommand

internal class ExecuteRetentionCommandResponse(
    private val api: ForwardslashApi,
    private val command: RetentionCommand,
) {
    suspend operator fun invoke(): ApiResponse =
        api.executeRetentionCommand(command)
}
