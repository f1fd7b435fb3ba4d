/*
 * Suspends on getPersonalMailboxes and hands back its ApiResponse without inspecting it.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

private suspend fun ForwardslashApi.fetchPersonalMailboxes(): ApiResponse {
	var api = this
	return api.getPersonalMailboxes()
}
