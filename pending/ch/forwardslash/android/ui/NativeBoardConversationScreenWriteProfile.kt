package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.dispatchNativeBoardCreateRead

private suspend fun writeProfile(
    stamp: Long,
    access: Long,
    state: NativeBoardConversationState,
    mounted: MutableState<Boolean>,
    api: ForwardslashApi,
): ApiResponse = dispatchNativeBoardCreateRead(
    { NativeBoardConversationScreenCurrent(state, mounted, stamp, access) },
) { api.currentUser() }
