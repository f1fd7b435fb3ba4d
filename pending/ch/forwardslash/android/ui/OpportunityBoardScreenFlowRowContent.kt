/*
 * Renders the opportunity board's toolbar row: a pipeline picker and a stage picker, each a button
 * with its own dropdown menu, then a refresh button and a new-record button. Every piece reads and
 * writes the same MutableState holders handed in by the caller, so a change made in one menu shows
 * up in the other controls on the next recomposition. The menus and the reload action get the same
 * holders, which lets selections, loading flags, errors and records move between them. The
 * new-record button only sets up and opens the create form.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.OpportunityPipeline
import ch.forwardslash.android.data.OpportunityRecord
import ch.forwardslash.android.data.OpportunityStage

import kotlinx.coroutines.CoroutineScope

/** Toolbar content of the opportunity board: pipeline and stage pickers, refresh and new-record buttons. */
private class OpportunityBoardScreenFlowRowContent(
    private val nativeState: NativeOpportunityState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val selectedPipelineId: MutableState<String?>,
    private val initialPipelineId: String?,
    private val pipeline: OpportunityPipeline?,
    private val canMutate: Boolean,
    private val pipelineMenu: MutableState<Boolean>,
    private val pipelines: MutableState<List<OpportunityPipeline>>,
    private val selectedStageId: MutableState<String?>,
    private val readGeneration: MutableState<Long>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val records: MutableState<List<OpportunityRecord>>,
    private val stageMenu: MutableState<Boolean>,
    private val stage: OpportunityStage?,
    private val createStageId: MutableState<String?>,
    private val createError: MutableState<String?>,
    private val showCreate: MutableState<Boolean>,
) : @Composable FlowRowScope.() -> Unit {
    /**
     * Emits four children in order: pipeline picker, stage picker, refresh, and new record. They
     * are laid out in the flow row this lambda runs in.
     */
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        // The Column holds each button together with its DropdownMenu, so the menu opens anchored
        // to that button and not to the whole row.
        Column {
            // Disabled while the pipeline list is empty, since there would be nothing to pick.
            // Clicking only sets pipelineMenu to true, and the DropdownMenu below reads that flag
            // to expand.
            FsOutlinedButton(
                onClick = { pipelineMenu.value = true },
                modifier = Modifier.widthIn(max = 170.dp),
                enabled = pipelines.value.isNotEmpty(),
                content = OpportunityBoardScreenPipelineButtonContent(pipeline = pipeline),
            )
            // The menu content gets the shared state holders, including pipelineMenu, so whatever
            // it changes is what this toolbar reads on the next recomposition.
            DropdownMenu(
                expanded = pipelineMenu.value,
                onDismissRequest = { pipelineMenu.value = false },
                content = OpportunityBoardScreenPipelineMenu(
                    nativeState = nativeState,
                    scope = scope,
                    api = api,
                    onSessionExpired = onSessionExpired,
                    workspaceId = workspaceId,
                    selectedPipelineId = selectedPipelineId,
                    initialPipelineId = initialPipelineId,
                    selectedStageId = selectedStageId,
                    pipelineMenu = pipelineMenu,
                    readGeneration = readGeneration,
                    loading = loading,
                    error = error,
                    records = records,
                    pipelines = pipelines,
                ),
            )
        }
        Column {
            // Enabled only once a pipeline has been resolved, because the stage choices come from
            // that pipeline.
            FsOutlinedButton(
                onClick = { stageMenu.value = true },
                modifier = Modifier.widthIn(max = 170.dp),
                enabled = pipeline != null,
                content = OpportunityBoardScreenStageButtonContent(stage = stage),
            )
            // Unlike the pipeline menu, this one is also given the current pipeline object, which
            // it needs to list that pipeline's stages.
            DropdownMenu(
                expanded = stageMenu.value,
                onDismissRequest = { stageMenu.value = false },
                content = OpportunityBoardScreenStageMenu(
                    nativeState = nativeState,
                    scope = scope,
                    api = api,
                    onSessionExpired = onSessionExpired,
                    workspaceId = workspaceId,
                    selectedPipelineId = selectedPipelineId,
                    initialPipelineId = initialPipelineId,
                    pipeline = pipeline,
                    selectedStageId = selectedStageId,
                    stageMenu = stageMenu,
                    readGeneration = readGeneration,
                    loading = loading,
                    error = error,
                    records = records,
                    pipelines = pipelines,
                ),
            )
        }
        // The action is rebuilt only when one of the listed keys changes. The other holders it
        // receives are passed as MutableState objects, not as values, so it reaches their contents
        // through those holders and not through a snapshot taken here.
        val onRefresh =
            remember(
                nativeState,
                scope,
                api,
                onSessionExpired,
                workspaceId,
                selectedPipelineId,
                initialPipelineId,
            ) {
                OpportunityBoardScreenReloadAction(
                    nativeState = nativeState,
                    scope = scope,
                    selectedStageId = selectedStageId,
                    readGeneration = readGeneration,
                    onSessionExpired = onSessionExpired,
                    workspaceId = workspaceId,
                    loading = loading,
                    error = error,
                    initialPipelineId = initialPipelineId,
                    api = api,
                    pipelines = pipelines,
                    selectedPipelineId = selectedPipelineId,
                    records = records,
                )
            }
        // Disabled while loading is true, so a reload can't be started from here while one is
        // already running.
        TextButton(
            onClick = onRefresh,
            enabled = !loading.value,
            content = ComposableSingletonsOpportunityBoardScreenKt.refreshLabel,
        )
        // Keyed only on pipeline. The lambda reads selectedStageId.value when it is clicked, so it
        // still uses the latest selection even though it is not rebuilt when that changes.
        val onNewRecord =
            remember(pipeline) {
                {
                    // Uses the selected stage first, then the pipeline's first stage. For example,
                    // with stage "s2" selected it picks "s2", and with nothing selected and stages
                    // [s1, s3] it picks "s1".
                    createStageId.value =
                        selectedStageId.value ?: pipeline?.stages?.firstOrNull()?.id ?: ""
                    // Clears any leftover create error, so the form doesn't open showing a failure
                    // from an earlier attempt.
                    createError.value = null
                    showCreate.value = true
                }
            }
        // All five conditions must hold. Checking pipeline != null lets pipeline.stages compile
        // without a null check, because pipeline is a private val that Kotlin smart-casts.
        TextButton(
            onClick = onNewRecord,
            enabled =
                canMutate &&
                    !loading.value &&
                    error.value == null &&
                    pipeline != null &&
                    pipeline.stages.isNotEmpty(),
            content = ComposableSingletonsOpportunityBoardScreenKt.newRecordLabel,
        )
    }
}
