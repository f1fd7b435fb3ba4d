/*
 * Renders the confirm button for a pending saved-list outgoing command. A click passes the
 * command, its review token, the API, the coroutine scope and the screen's shared MutableState
 * holders to ReportSavedListScreen$write. Enabling requires idle plus an actorId match.
 * canConfirmSavedListOutgoing must also accept the token against the current confirmation,
 * evidence, fresh flag, listState.hasListHold, visible flag and generation, so a change to any of
 * these can disable the button.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListOutgoingCommand
import ch.forwardslash.android.data.SavedListOutgoingEvidence
import ch.forwardslash.android.data.SavedListOutgoingReview
import ch.forwardslash.android.data.canConfirmSavedListOutgoing

import kotlinx.coroutines.CoroutineScope

/**
 * Owns no state of its own; every MutableState is shared by reference with the rest of the screen,
 * so reads during invoke see whatever values the screen last wrote.
 */
internal class ReportSavedListConfirmButton(
    private val state: SavedListOutgoingState?,
    private val visible: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val workspaceId: String?,
    private val id: String?,
    private val listState: SavedViewDefinitionState,
    private val actorId: MutableState<String>,
    private val confirmation: MutableState<SavedListOutgoingReview?>,
    private val evidence: MutableState<SavedListOutgoingEvidence?>,
    private val fresh: MutableState<Boolean>,
    private val generation: MutableState<Long>,
    private val error: MutableState<String>,
    private val reviewedHold: MutableState<SavedListOutgoingReview?>,
    private val releaseOpen: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val reload: MutableState<Int>,
    private val command: SavedListOutgoingCommand,
    private val token: SavedListOutgoingReview,
    private val idle: Boolean,
) : @Composable () -> Unit {
    @Composable
    public override fun invoke() {
        // Keys cover every captured value except idle, so a new command or token yields a fresh
        // click lambda, while a change in idle only toggles enabled.
        val onConfirm = remember(
            this.state, this.visible, this.loading, this.workspaceId, this.id, this.listState, this.actorId, this.confirmation, 
            this.evidence, this.fresh, this.generation, this.error, this.reviewedHold, this.releaseOpen, this.notice, this.scope, 
            this.api, this.onSessionExpired, this.reload, this.command, this.token
        ) {
            {
                // Unlike the load path, this call also receives notice and the reload counter,
                // plus the exact command and token the enabled check was evaluated against.
                `ReportSavedListScreen$write`(
                    state,
                    workspaceId,
                    id,
                    listState,
                    scope,
                    visible,
                    loading,
                    actorId,
                    confirmation,
                    evidence,
                    fresh,
                    generation,
                    error,
                    reviewedHold,
                    releaseOpen,
                    notice,
                    onSessionExpired,
                    api,
                    reload,
                    command,
                    token,
                )
            }
        }
        // Only the actor who issued the command may confirm, and only while the review still holds.
        TextButton(
            onClick = onConfirm,
            enabled = this.idle && `ReportSavedListScreen$lambda$7`(
                this.actorId
            ) == this.command.actorId && canConfirmSavedListOutgoing(
                this.token, `ReportSavedListScreen$lambda$31`(
                    this.confirmation
                ), `ReportSavedListScreen$lambda$4`(this.evidence), `ReportSavedListScreen$lambda$13`(
                    this.fresh
                ), this.listState.hasListHold, `ReportSavedListScreen$lambda$16`(
                    this.visible
                ), `ReportSavedListScreen$lambda$19`(this.generation)
            ),
            content = `ComposableSingletons$ReportSavedListScreenKt`.INSTANCE.`getLambda_21$app_liveRelease`()
        )
    }
}
