package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeContactChannelCommand
import kotlinx.coroutines.CoroutineScope

// Runs the channel command inside a coroutine scope and returns the API response.
internal suspend fun CoroutineScope.executeNativeContactChannelResponse(
    api: ForwardslashApi,
    command: NativeContactChannelCommand,
): ApiResponse = api.executeNativeContactChannel(command)
