/*
 * Passes the command to the API client's executeMailboxCommand and returns the resulting
 * ApiResponse unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.MailboxCommand

private suspend fun ForwardslashApi.executeMailboxCommand(command: MailboxCommand): ApiResponse {
	var api = this
	return api.executeMailboxCommand(command)
}
