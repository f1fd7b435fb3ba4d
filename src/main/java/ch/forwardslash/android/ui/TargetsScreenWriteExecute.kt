package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TargetWriteCommand

/**
 * Sends the given write command through the API and returns the raw response unchanged, leaving
 * status checks and parsing to the caller.
 */
internal suspend fun TargetsScreenWriteExecute(
    api: ForwardslashApi,
    command: TargetWriteCommand
): ApiResponse = api.executeTargetWrite(command)
