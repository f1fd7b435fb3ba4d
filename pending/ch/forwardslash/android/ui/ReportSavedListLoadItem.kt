/*
 * Renders one lazy-list item: a text button that loads a further page of the saved-list report.
 * The instance holds the screen's shared MutableState objects, the API, a coroutine scope and the
 * page cursor. On click it hands all of them to ReportSavedListScreen$load. Because the
 * MutableState holders are passed by reference, any write made through them lands in state that
 * the rest of the screen also reads.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListAgent
import ch.forwardslash.android.data.SavedListOutgoingEvidence
import ch.forwardslash.android.data.SavedListOutgoingReview

import kotlinx.coroutines.CoroutineScope

/**
 * Serves as the content lambda of a LazyItemScope item; the receiver scope passed to invoke is
 * never read.
 */
internal class ReportSavedListLoadItem(
    private val visible: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val state: SavedListOutgoingState?,
    private val generation: MutableState<Long>,
    private val id: String?,
    private val listState: SavedViewDefinitionState,
    private val fresh: MutableState<Boolean>,
    private val actorId: MutableState<String>,
    private val error: MutableState<String>,
    private val confirmation: MutableState<SavedListOutgoingReview?>,
    private val reviewedHold: MutableState<SavedListOutgoingReview?>,
    private val releaseOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String?,
    private val agents: MutableState<List<SavedListAgent>>,
    private val evidence: MutableState<SavedListOutgoingEvidence?>,
    private val page: MutableState<CrmReportResult?>,
    private val cursor: String?,
    private val idle: Boolean,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    public override fun invoke(lazyItemScope: LazyItemScope) {
        // The click lambda is remembered with every captured value as a key except idle. It is
        // rebuilt only when one of those changes, for example a different cursor, while idle
        // affects only the enabled flag below.
        val onLoad = remember(
            this.visible, this.loading, this.state, this.generation, this.id, this.listState, this.fresh, this.actorId, this.error, this.confirmation, 
            this.reviewedHold, this.releaseOpen, this.scope, this.api, this.onSessionExpired, this.workspaceId, this.agents, this.evidence, 
            this.page, this.cursor
        ) {
            {
                // Loads the next page starting at the cursor; the trailing flag keeps its default.
                `ReportSavedListScreen$load`(
                    state,
                    listState,
                    scope,
                    visible,
                    loading,
                    generation,
                    id,
                    fresh,
                    actorId,
                    error,
                    confirmation,
                    reviewedHold,
                    releaseOpen,
                    onSessionExpired,
                    workspaceId,
                    api,
                    agents,
                    evidence,
                    page,
                    cursor,
                )
            }
        }
        // Enabled only when idle is true and ReportSavedListScreen$lambda$16 returns true for
        // visible; while disabled, the button runs no load.
        TextButton(
            onClick = onLoad,
            enabled = this.idle && `ReportSavedListScreen$lambda$16`(
                this.visible
            ),
            content = `ComposableSingletons$ReportSavedListScreenKt`.INSTANCE.`getLambda_20$app_liveRelease`()
        )
    }
}
