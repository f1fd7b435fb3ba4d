/*
 * Packs one loadOpportunities call into an object that captures every state holder and dependency
 * when it is built. The reload can then be handed around as a plain no-argument function.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.OpportunityPipeline
import ch.forwardslash.android.data.OpportunityRecord
import kotlinx.coroutines.CoroutineScope

// Reloads opportunities using the default pipeline and stage arguments.
internal class LoadOpportunitiesReference(
    private val nativeState: NativeOpportunityState,
    private val scope: CoroutineScope,
    private val selectedStageState: MutableState<String?>,
    private val readGenerationState: MutableState<Long>,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val initialPipelineId: String?,
    private val api: ForwardslashApi,
    private val pipelinesState: MutableState<List<OpportunityPipeline>>,
    private val selectedPipelineState: MutableState<String?>,
    private val recordsState: MutableState<List<OpportunityRecord>>
) : () -> Unit {
    /**
     * Calling the instance runs loadOpportunities with the thirteen captured values in declaration
     * order. It leaves out the pipeline and stage arguments that the stage menu passes explicitly.
     */
    override fun invoke() {
        loadOpportunities(
            nativeState,
            scope,
            selectedStageState,
            readGenerationState,
            onSessionExpired,
            workspaceId,
            loadingState,
            errorState,
            initialPipelineId,
            api,
            pipelinesState,
            selectedPipelineState,
            recordsState
        )
    }
}
