/*
 * Wraps a single `getNativeTaskBoard` read for one fixed board id in a suspend `invoke`.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

private class NativeBoardLifecycleSnapshotResponse(private val api: ForwardslashApi, private val id: String) {
    suspend fun invoke(): ApiResponse? =
        api.getNativeTaskBoard(id)
}
