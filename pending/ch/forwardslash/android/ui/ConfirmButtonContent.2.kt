/*
 * Renders the button that confirms or recovers a native opportunity command and, on tap, launches
 * the write in the given coroutine scope. Both the enabled flag and the tap run
 * canConfirmNativeOpportunityCommand over the action token, the active review, visibility and the
 * two generation counters. Enabling also needs no loading or busy work, plus either a create
 * command equal to the pending one when recovering, or a command equal to the current unblocked
 * draft otherwise.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeOpportunityCommand
import ch.forwardslash.android.data.NativeOpportunityDetail
import ch.forwardslash.android.data.NativeOpportunityEvidence
import ch.forwardslash.android.data.NativeOpportunityReview
import ch.forwardslash.android.data.canConfirmNativeOpportunityCommand

import kotlinx.coroutines.CoroutineScope

@Composable
private fun ConfirmButtonContent(
    token: NativeOpportunityReview,
    state: NativeOpportunityState,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    command: NativeOpportunityCommand,
    recovering: Boolean,
    reviewState: MutableState<NativeOpportunityReview?>,
    releaseReviewState: MutableState<Pair<NativeOpportunityReview, NativeOpportunityEvidence>?>,
    editBaselineState: MutableState<NativeOpportunityDetail?>,
) {
    // The check runs again at tap time because the review, visibility or generations may have
    // changed since the enabled flag was computed in the last composition.
    TextButton({
        if (
            canConfirmNativeOpportunityCommand(
                actionToken = token,
                activeToken = reviewState.value,
                mounted = state.visible,
                generation = state.generation,
                accessGeneration = state.accessGeneration,
            )
        ) {
            // The write gets the review, release-review and edit-baseline holders so it can update
            // them, along with the session-expiry callback and the recovering flag.
            scope.launchNativeOpportunityWrite(
                state,
                reviewState,
                releaseReviewState,
                editBaselineState,
                workspaceId,
                api,
                onSessionExpired,
                command,
                recovering,
            )
        }
    }, enabled = !state.loading && !state.busy && canConfirmNativeOpportunityCommand(
        actionToken = token,
        activeToken = reviewState.value,
        mounted = state.visible,
        generation = state.generation,
        accessGeneration = state.accessGeneration,
    ) &&
        if (recovering) command.action == "create" && state.pending == command else state.draft == command && !state.blocked
    ) { RecoverOrConfirmText(recovering) }
}
