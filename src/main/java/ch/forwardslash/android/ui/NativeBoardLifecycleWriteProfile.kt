/*
 * Wraps the current-user read on the given api in a suspend `invoke`.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

private class NativeBoardLifecycleWriteProfile(private val api: ForwardslashApi) {
    suspend fun invoke(): ApiResponse? =
        api.currentUser()
}
