/*
 * Asks for a sync job again using the connection id and the previous job's id, returning the
 * response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.MailboxJob

private suspend fun ForwardslashApi.fetchMailboxSyncJob(connectionId: String, previous: MailboxJob): ApiResponse {
	var api = this
	return api.getMailboxSyncJob(connectionId, previous.id)
}
