package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxPotentialCommand

// Lists the senders in the state the command is expected to leave them in.
suspend fun checkOutcomeResponse(
    api: ForwardslashApi,
    command: InboxPotentialCommand,
): ApiResponse = api.listInboxPotentialSenders(command.outcomeState)
