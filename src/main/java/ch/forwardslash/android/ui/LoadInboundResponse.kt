/*
 * Lists the inbox potential senders that are still in the "open" state.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

suspend fun loadInboundResponse(
    api: ForwardslashApi,
): ApiResponse = api.listInboxPotentialSenders("open")
