/*
 * Runs the given inbox command through the API and returns its raw response without inspecting it.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxPotentialCommand

suspend fun executeResponse(
    api: ForwardslashApi,
    command: InboxPotentialCommand,
): ApiResponse = api.executeInboxPotentialCommand(command)
