/*
 * Builds the entries of a stage dropdown: a first entry that clears the stage filter, then one
 * entry per stage of the given pipeline. Each click stores the chosen stage id (or null) in shared
 * state, closes the menu by setting the menu flag to false, and starts a reload through
 * loadOpportunities. All state lives in MutableState holders owned by the caller, and the class
 * keeps none of its own.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.OpportunityPipeline
import ch.forwardslash.android.data.OpportunityRecord
import kotlinx.coroutines.CoroutineScope

/**
 * This class writes only selectedStageState and stageMenuState directly and passes the other
 * holders unchanged to loadOpportunities.
 */
internal class OpportunityStageMenuContent(
    private val nativeState: NativeOpportunityState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val selectedPipelineState: MutableState<String?>,
    private val initialPipelineId: String?,
    private val pipeline: OpportunityPipeline?,
    private val selectedStageState: MutableState<String?>,
    private val stageMenuState: MutableState<Boolean>,
    private val readGenerationState: MutableState<Long>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val pipelinesState: MutableState<List<OpportunityPipeline>>,
    private val recordsState: MutableState<List<OpportunityRecord>>
) {
    @Composable
    fun ColumnScope.Content() {
        // First entry clears the stage filter and reloads the selected pipeline.
        DropdownMenuItem(
            text = DropdownLabelContent,
            onClick = remember(
                nativeState,
                scope,
                api,
                onSessionExpired,
                workspaceId,
                selectedPipelineState,
                initialPipelineId
            ) {
                {
                    // The stage is stored before the load starts, so the selectedStageState handed
                    // to loadOpportunities already holds null.
                    selectedStageState.value = null
                    stageMenuState.value = false

                    // The pipeline id is read from selectedPipelineState.value when the entry is
                    // clicked, not when it is composed, so the remembered lambda uses the current
                    // pipeline; null goes where stage entries pass stage.id.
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
                        recordsState,
                        selectedPipelineState.value,
                        null,
                    )
                }
            },
        )
        // When pipeline is null or has no stages, only the clearing entry is shown.
        pipeline?.stages.orEmpty().forEach { stage ->
            DropdownMenuItem(
                text = stageItemContent(
                    stage
                ),
                onClick = remember(
                    stage,
                    nativeState,
                    scope,
                    api,
                    onSessionExpired,
                    workspaceId,
                    selectedPipelineState,
                    initialPipelineId
                ) {
                    {
                        // The stage is a remember key, so each entry keeps its own handler; with
                        // three stages, three lambdas are cached, each closing over its own id.
                        val selectedStageId = stage.id

                        selectedStageState.value = selectedStageId
                        stageMenuState.value = false

                        // This is the same call as the clearing entry, except the last argument
                        // carries this stage's id, matching the value just stored.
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
                            recordsState,
                            selectedPipelineState.value,
                            stage.id,
                        )
                    }
                },
            )
        }
    }
}
