/*
 * Invoking the instance from a coroutine calls getInboxAssignees on the held API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal class InboxAssigneesResponse(private val api: ForwardslashApi) { suspend operator fun invoke(): ApiResponse = api.getInboxAssignees() }
