/*
 * Sends a triage command through the api by unpacking it into updateInboxItem, in the order type,
 * itemId, status, deferTomorrow, key.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxTriageCommand

internal suspend fun ForwardslashApi.inboxTriageResponse(command: InboxTriageCommand): ApiResponse {
    return updateInboxItem(command.type, command.itemId, command.status, command.deferTomorrow, command.key)
}
