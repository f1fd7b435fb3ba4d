package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.dispatchNativeBoardCreateRead

// Reads the current user before a write, while the write is still the current one.
internal suspend fun writeProfile(
    stamp: Long,
    access: Long,
    state: NativeBoardCreationState,
    mounted: MutableState<Boolean>,
    api: ForwardslashApi,
): ApiResponse = dispatchNativeBoardCreateRead(
    { current(state, mounted, stamp, access) },
    api::currentUser,
)
