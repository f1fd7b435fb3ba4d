/*
 * Holds an API and one thread command so the update call runs only when the instance is invoked
 * from a coroutine.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxThreadCommand

internal class InboxThreadUpdateResponse(
    private val api: ForwardslashApi,
    private val command: InboxThreadCommand
) {
    suspend operator fun invoke(): ApiResponse = api.updateInboxThread(command)
}
