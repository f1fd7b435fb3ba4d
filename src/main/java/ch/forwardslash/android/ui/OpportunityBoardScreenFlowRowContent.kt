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
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import android.content.Context
import androidx.compose.material3.Text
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
@OptIn(ExperimentalLayoutApi::class)
internal class OpportunityBoardScreenFlowRowContent(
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
) {
    /**
     * Emits four children in order: pipeline picker, stage picker, refresh, and new record. They
     * are laid out in the flow row this lambda runs in.
     */
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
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
                content = { OpportunityBoardScreenPipelineButtonContent(pipeline = pipeline) },
            )
            // The menu content gets the shared state holders, including pipelineMenu, so whatever
            // it changes is what this toolbar reads on the next recomposition.
            DropdownMenu(
                expanded = pipelineMenu.value,
                onDismissRequest = { pipelineMenu.value = false },
                content = { OpportunityBoardScreenPipelineMenu(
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
                )() },
            )
        }
        Column {
            // Enabled only once a pipeline has been resolved, because the stage choices come from
            // that pipeline.
            FsOutlinedButton(
                onClick = { stageMenu.value = true },
                modifier = Modifier.widthIn(max = 170.dp),
                enabled = pipeline != null,
                content = { OpportunityBoardScreenStageButtonContent(stage = stage) },
            )
            // Unlike the pipeline menu, this one is also given the current pipeline object, which
            // it needs to list that pipeline's stages.
            DropdownMenu(
                expanded = stageMenu.value,
                onDismissRequest = { stageMenu.value = false },
                content = { with(OpportunityStageMenuContent(
                    nativeState = nativeState,
                    scope = scope,
                    api = api,
                    onSessionExpired = onSessionExpired,
                    workspaceId = workspaceId,
                    selectedPipelineState = selectedPipelineId,
                    initialPipelineId = initialPipelineId,
                    pipeline = pipeline,
                    selectedStageState = selectedStageId,
                    stageMenuState = stageMenu,
                    readGenerationState = readGeneration,
                    loadingState = loading,
                    errorState = error,
                    pipelinesState = pipelines,
                    recordsState = records,
                )) { Content() } },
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
                LoadOpportunitiesReference(
                    nativeState = nativeState,
                    scope = scope,
                    selectedStageState = selectedStageId,
                    readGenerationState = readGeneration,
                    onSessionExpired = onSessionExpired,
                    workspaceId = workspaceId,
                    loadingState = loading,
                    errorState = error,
                    initialPipelineId = initialPipelineId,
                    api = api,
                    pipelinesState = pipelines,
                    selectedPipelineState = selectedPipelineId,
                    recordsState = records,
                )
            }
        // Disabled while loading is true, so a reload can't be started from here while one is
        // already running.
        TextButton(
            onClick = onRefresh,
            enabled = !loading.value,
            content = { Text("Refresh board") },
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
            content = { Text("New opportunity") },
        )
    }
}

/**
 * Holds only references to caller-owned state; it keeps no filter values of its own.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class OpportunityBoardScreenFilterContent {
  private val context: Context
  private val ownerMenu: MutableState<Boolean>
  private val ownerOptions: List<Pair<String, String>>
  private val selectedOwnerFilter: MutableState<String>
  private val closeFromFilter: MutableState<String>
  private val closeThroughFilter: MutableState<String>

  constructor(context: Context, ownerMenu: MutableState<Boolean>, ownerOptions: List<Pair<String, String>>, selectedOwnerFilter: MutableState<String>, closeFromFilter: MutableState<String>, closeThroughFilter: MutableState<String>) {
    this.context = context
    this.ownerMenu = ownerMenu
    this.ownerOptions = ownerOptions
    this.selectedOwnerFilter = selectedOwnerFilter
    this.closeFromFilter = closeFromFilter
    this.closeThroughFilter = closeThroughFilter
  }

  @Composable
  public operator fun FlowRowScope.invoke() {
    // Owner filter button with its dropdown menu anchored in the same column
    Column {
      val openOwnerMenu = remember { { ownerMenu.value = true } }
      FsOutlinedButton(openOwnerMenu, Modifier.widthIn(max = 170.dp)) {
        // Shows the display name of the option whose key matches the selection, falling back to
        // the raw key, so a selected "u7" missing from ownerOptions is shown as "u7".
        Text(ownerOptions.firstOrNull { it.first == selectedOwnerFilter.value }?.second ?: selectedOwnerFilter.value)
      }
      val closeOwnerMenu = remember { { ownerMenu.value = false } }
      // Menu visibility is driven entirely by ownerMenu, so dismissing or picking an item must
      // reset it to false.
      DropdownMenu(expanded = ownerMenu.value, onDismissRequest = closeOwnerMenu) {
        ownerOptions.forEach { option ->
          DropdownMenuItem(
            text = { Text(option.second) },
            onClick = {
              selectedOwnerFilter.value = option.first
              ownerMenu.value = false
            }
          )
        }
      }
    }

    // Keyed on context, so the lambda is rebuilt if context changes; it reads
    // closeFromFilter.value at click time, not at composition.
    val pickCloseFrom = remember(context) {
      {
        pickDate(context, closeFromFilter.value) { closeFromFilter.value = it }
      }
    }
    FsOutlinedButton(pickCloseFrom, Modifier.widthIn(max = 170.dp)) {
      // Shows the raw filter string, so an empty filter gives an empty label.
      Text(closeFromFilter.value)
    }

    val pickCloseThrough = remember(context) {
      {
        pickDate(context, closeThroughFilter.value) { closeThroughFilter.value = it }
      }
    }
    FsOutlinedButton(pickCloseThrough, Modifier.widthIn(max = 170.dp)) {
      Text(closeThroughFilter.value)
    }

    // Offer a reset only while a close date filter is set
    if (closeFromFilter.value.isNotEmpty() || closeThroughFilter.value.isNotEmpty()) {
      // Being inside the if, this remembered lambda is dropped while no date is set and recreated
      // when the button reappears.
      val clearCloseDates = remember {
        {
          closeFromFilter.value = ""
          closeThroughFilter.value = ""
        }
      }
      TextButton(onClick = clearCloseDates) {
        Text("Clear")
      }
    }
  }
}
