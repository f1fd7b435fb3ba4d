package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCommentCommand
import ch.forwardslash.android.data.NativeBoardConversationSnapshot
import ch.forwardslash.android.data.NativeBoardMemberRoster
import ch.forwardslash.android.data.dispatchNativeBoardComment

private suspend fun writeResponse(
    profile: ApiResponse,
    command: NativeBoardCommentCommand,
    snapshot: NativeBoardConversationSnapshot,
    roster: NativeBoardMemberRoster,
    stamp: Long,
    access: Long,
    state: NativeBoardConversationState,
    mounted: MutableState<Boolean>,
    api: ForwardslashApi,
): ApiResponse = dispatchNativeBoardComment(
    profile,
    command,
    snapshot,
    roster,
    { NativeBoardConversationScreenCurrent(state, mounted, stamp, access) && state.pending == command && !state.other },
) {
    api.executeNativeBoardComment(command)
}
