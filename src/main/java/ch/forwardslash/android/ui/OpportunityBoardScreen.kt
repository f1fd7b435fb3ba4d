/*
 * The opportunity board of NativeOpportunityScreen: the toolbar (pipeline and stage pickers,
 * refresh, new opportunity) and the owner and close-date filters in a flow row, then one card per
 * opportunity of the selected pipeline and stage with its stage moves, and the create form. The
 * pipeline and stage filters are server reads through loadOpportunities; search, owner and close
 * dates filter the loaded rows on the device. Moves and creates are only handed to the caller,
 * which reviews them before anything is sent.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ContactOpportunity
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeOpportunityTarget
import ch.forwardslash.android.data.OpportunityPipeline
import ch.forwardslash.android.data.OpportunityRecord
import ch.forwardslash.android.data.OpportunityStage
import ch.forwardslash.android.data.formatOpportunityValue
import ch.forwardslash.android.data.opportunityCreatePayload
import ch.forwardslash.android.data.opportunityMatchesFilters
import ch.forwardslash.android.data.opportunityMatchesSearch
import ch.forwardslash.android.data.parseNativeOpportunityBoardRows
import ch.forwardslash.android.data.parseOpportunityPipelines
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * All board state lives in the remembered MutableStates below and is passed by reference into
 * loadOpportunities and the toolbar helpers, so their writes recompose this screen; query arrives
 * from outside and only narrows rows already loaded.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun OpportunityBoardScreen(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onOpenRecord: (OpportunityRecord) -> Unit,
    modifier: Modifier,
    query: String?,
    workspaceId: String,
    state: NativeOpportunityState,
    reload: Int,
    canMutate: Boolean,
    onMove: (OpportunityRecord, NativeOpportunityTarget) -> Unit,
    onCreate: (JSONObject, NativeOpportunityTarget) -> Unit,
) {
    // Reads launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val pipelines = remember { mutableStateOf(emptyList<OpportunityPipeline>()) }
    val selectedPipelineId = remember { mutableStateOf<String?>(null) }
    val selectedStageId = remember { mutableStateOf<String?>(null) }
    val records = remember { mutableStateOf(emptyList<OpportunityRecord>()) }
    // Each load increments this counter and keeps its own number; a read whose number no longer
    // matches drops its result and leaves loading alone.
    val readGeneration = remember { mutableStateOf(0L) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val pipelineMenu = remember { mutableStateOf(false) }
    val stageMenu = remember { mutableStateOf(false) }
    val ownerMenu = remember { mutableStateOf(false) }
    // An empty string selects "All owners", the first entry of ownerOptions.
    val ownerFilter = remember { mutableStateOf("") }
    val closeFrom = remember { mutableStateOf("") }
    val closeThrough = remember { mutableStateOf("") }
    val showCreate = remember { mutableStateOf(false) }
    // Kept apart from selectedStageId; the dialog falls back to the pipeline's first stage when
    // this is null or unknown.
    val createStageId = remember { mutableStateOf<String?>(null) }
    val createError = remember { mutableStateOf<String?>(null) }
    // Each screen load that ends fresh bumps reload, so the board reads again after every change.
    LaunchedEffect(api, workspaceId, reload) {
        // With initialPipelineId null, pipelineId and stageId default to the current selections;
        // on the first run both are null, so the first pipeline is read with no stage filter.
        loadOpportunities(state, scope, selectedStageId, readGeneration, onSessionExpired, workspaceId, loading, error, null, api,
            pipelines, selectedPipelineId, records)
    }
    // Null until pipelines arrive, and whenever the stored id is absent from the list.
    val pipeline = pipelines.value.firstOrNull { it.id == selectedPipelineId.value }
    val stage = pipeline?.stages?.firstOrNull { it.id == selectedStageId.value }
    // The key is ownerId when not blank, else ownerName; the label prefers ownerName. Records with
    // neither are skipped. For example, two records with id "7" and name "Ann" give one option
    // ("7", "Ann"), and a blank id with name "Bo" gives ("Bo", "Bo"); distinct drops only
    // identical pairs.
    val ownerOptions = listOf("" to "All owners") + records.value.mapNotNull { record ->
        (record.ownerId?.takeIf { it.isNotBlank() } ?: record.ownerName)?.let { it to (record.ownerName ?: it) }
    }.distinct()
    // A null query counts as empty, so only the owner and close-date filters apply.
    val shown = records.value.filter {
        opportunityMatchesSearch(it, query.orEmpty()) && opportunityMatchesFilters(it, ownerFilter.value, closeFrom.value, closeThrough.value)
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The helper returns FlowRow content, invoked here with this FlowRow scope as
            // receiver.
            OpportunityBoardScreenFlowRowContent(state, scope, api, onSessionExpired, workspaceId, selectedPipelineId, null, pipeline,
                canMutate, pipelineMenu, pipelines, selectedStageId, readGeneration, loading, error, records, stageMenu, stage,
                createStageId, createError, showCreate)(this)
            with(OpportunityBoardScreenFilterContent(context, ownerMenu, ownerOptions, selectedOwnerFilter = ownerFilter,
                closeFromFilter = closeFrom, closeThroughFilter = closeThrough)) { invoke() }
        }
        error.value?.let { FsBanner(it, true) }
        // The empty state is held back while a read runs or an error shows, so a pending or failed
        // read never reads as "No opportunities".
        if (!loading.value && error.value == null && shown.isEmpty()) {
            FsEmptyState("No opportunities", "Nothing in this pipeline and stage matches the filters.")
        }
        // value is parsed as whole cents; a null or non-numeric value leaves the card without an
        // amount.
        val cards = shown.map { ContactOpportunity(it.id, it.name, it.value?.toLongOrNull()?.let { cents -> formatOpportunityValue(cents) }, it.stageLabel, emptyMap()) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keys are record ids, so ids in shown must be unique, as LazyColumn requires.
            items(cards.size, key = { cards[it].id }) { index ->
                val record = shown[index]
                // cards is mapped one to one from shown in the same order, so index addresses both
                // lists; the open callback finds the record again by id.
                OpportunityItemContent(cards, { card -> shown.firstOrNull { it.id == card.id }?.let(onOpenRecord) })(this, index)
                // Only the other stages of the record's pipeline are offered as moves.
                FlowRow {
                    // When pipeline is null this list is empty, so the pipeline!! in onClick only
                    // runs with a loaded pipeline; buttons are disabled without canMutate or
                    // during a read.
                    pipeline?.stages.orEmpty().filter { it.id != record.stageId }.forEach { target ->
                        TextButton(
                            onClick = { onMove(record, NativeOpportunityTarget(target.id, pipeline!!.id, target.label, target.type)) },
                            enabled = canMutate && !loading.value,
                        ) { Text("Move to ${target.label}") }
                    }
                }
            }
        }
    }
    // The form needs a loaded pipeline to offer stages.
    if (showCreate.value && pipeline != null) {
        OpportunityCreateDialog(pipeline, createStageId, createError, canMutate, { showCreate.value = false }) { body, target ->
            onCreate(body, target)
            // The dialog closes once the payload is handed off; the caller reviews it before
            // sending.
            showCreate.value = false
        }
    }
}

/**
 * Reads the pipelines, then the opportunities of pipelineId (the selected one, else the first)
 * and stageId. Bumping readGeneration first makes an older read drop its result.
 */
internal fun loadOpportunities(
    nativeState: NativeOpportunityState,
    scope: CoroutineScope,
    selectedStageState: MutableState<String?>,
    readGenerationState: MutableState<Long>,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    initialPipelineId: String?,
    api: ForwardslashApi,
    pipelinesState: MutableState<List<OpportunityPipeline>>,
    selectedPipelineState: MutableState<String?>,
    recordsState: MutableState<List<OpportunityRecord>>,
    pipelineId: String? = selectedPipelineState.value ?: initialPipelineId,
    stageId: String? = selectedStageState.value,
) {
    // Pre-increment stores the new number and returns it, marking this read as current before
    // anything is launched.
    val generation = ++readGenerationState.value
    loadingState.value = true
    errorState.value = null
    scope.launch {
        try {
            // The pipeline fetch runs off the main thread; the state writes after it run back in
            // the scope's context.
            val read = withContext(Dispatchers.IO) { fetchPipelines(api) }
            // Checked after every suspension, because a newer load may have started meanwhile.
            if (generation != readGenerationState.value) return@launch
            // A 401 stops here after onSessionExpired; finally still clears loading if this read
            // is current.
            if (read.status == 401) return@launch onSessionExpired()
            // Each response goes to applySource before its success is checked.
            nativeState.applySource(read)
            if (!read.isSuccess) {
                errorState.value = read.message ?: "Pipelines could not be loaded."
                return@launch
            }
            pipelinesState.value = parseOpportunityPipelines(read.body)
            // An id missing from the list, say "p9" after it was removed, falls back to the first
            // pipeline; an empty list gives null.
            val pipeline = pipelinesState.value.firstOrNull { it.id == pipelineId } ?: pipelinesState.value.firstOrNull()
            // Switching pipelines clears the old cards at once, so they never show under the new
            // pipeline while its read runs.
            if (selectedPipelineState.value != pipeline?.id) recordsState.value = emptyList()
            selectedPipelineState.value = pipeline?.id
            // A stage survives only if it belongs to the chosen pipeline; otherwise the filter
            // resets to all stages.
            selectedStageState.value = stageId?.takeIf { id -> pipeline?.stages.orEmpty().any { it.id == id } }
            if (pipeline == null) {
                recordsState.value = emptyList()
                return@launch
            }
            // Uses the stage just validated, not the stageId argument.
            val response = withContext(Dispatchers.IO) { api.listOpportunities(pipeline.id, selectedStageState.value) }
            if (generation != readGenerationState.value) return@launch
            if (response.status == 401) return@launch onSessionExpired()
            nativeState.applySource(response)
            // The parser returns null on failure; then the error is set and the early return skips
            // the assignment, so recordsState keeps its previous value.
            recordsState.value = parseNativeOpportunityBoardRows(response, workspaceId, pipeline.id) ?: run {
                errorState.value = response.message ?: "Opportunities could not be loaded."
                return@launch
            }
        } finally {
            // Only the current read clears loading, so an older read ending late cannot hide the
            // indicator of a newer one.
            if (generation == readGenerationState.value) loadingState.value = false
        }
    }
}

/** Entries of the pipeline picker: choosing one clears the stage filter and reads that pipeline. */
internal class OpportunityBoardScreenPipelineMenu(
    private val nativeState: NativeOpportunityState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val selectedPipelineId: MutableState<String?>,
    private val initialPipelineId: String?,
    private val selectedStageId: MutableState<String?>,
    private val pipelineMenu: MutableState<Boolean>,
    private val readGeneration: MutableState<Long>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val records: MutableState<List<OpportunityRecord>>,
    private val pipelines: MutableState<List<OpportunityPipeline>>,
) {
    @Composable
    operator fun invoke() {
        // The pipeline id and a null stage are passed explicitly, overriding the defaults taken
        // from current selections.
        pipelines.value.forEach { pipeline ->
            androidx.compose.material3.DropdownMenuItem(text = { Text(pipeline.name) }, onClick = {
                selectedStageId.value = null
                pipelineMenu.value = false
                loadOpportunities(nativeState, scope, selectedStageId, readGeneration, onSessionExpired, workspaceId, loading, error,
                    initialPipelineId, api, pipelines, selectedPipelineId, records, pipeline.id, null)
            })
        }
    }
}

/**
 * Shows "Pipeline" until a pipeline is selected.
 */
@Composable
internal fun OpportunityBoardScreenPipelineButtonContent(pipeline: OpportunityPipeline?) = Text(pipeline?.name ?: "Pipeline")

/**
 * A null stage means no stage filter, labelled "All stages".
 */
@Composable
internal fun OpportunityBoardScreenStageButtonContent(stage: OpportunityStage?) = Text(stage?.label ?: "All stages")

internal val DropdownLabelContent: @Composable () -> Unit = { Text("All stages") }

internal fun stageItemContent(stage: OpportunityStage): @Composable () -> Unit = { Text(stage.label) }

/** Opens the platform date picker on value (or today) and hands back the chosen yyyy-MM-dd day. */
internal fun pickDate(context: Context, value: String, onPicked: (String) -> Unit) {
    // An empty or unparseable value seeds the picker with today.
    val seed = runCatching { LocalDate.parse(value) }.getOrElse { LocalDate.now() }
    // DatePickerDialog counts months from zero, hence month + 1 when reading and monthValue - 1
    // when seeding; month index 2 becomes month 3.
    DatePickerDialog(context, { _, year, month, day -> onPicked(LocalDate.of(year, month + 1, day).toString()) },
        seed.year, seed.monthValue - 1, seed.dayOfMonth).show()
}

/** The new opportunity form for the chosen stage; the payload builder checks every field. */
@Composable
private fun OpportunityCreateDialog(
    pipeline: OpportunityPipeline,
    stageId: MutableState<String?>,
    error: MutableState<String?>,
    enabled: Boolean,
    onClose: () -> Unit,
    onReview: (JSONObject, NativeOpportunityTarget) -> Unit,
) {
    // The order of these labels fixes the indices read from values below.
    val fields = listOf("Company ID", "Name", "Value", "Value period", "Confidence", "Expected close (ISO instant)")
    // Remembered once per dialog composition; "Value period" starts as "one_time", the others
    // empty.
    val values = remember { fields.map { mutableStateOf(if (it == "Value period") "one_time" else "") } }
    // A null or unknown createStageId falls back to the pipeline's first stage.
    val stage = pipeline.stages.firstOrNull { it.id == stageId.value } ?: pipeline.stages.first()
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(enabled = enabled, onClick = {
                runCatching {
                    // Only the company ID is trimmed; the other fields go to the builder as typed.
                    opportunityCreatePayload(values[0].value.trim(), pipeline.id, stage.id, values[1].value, values[2].value,
                        values[3].value, values[4].value, values[5].value)
                }.onSuccess { onReview(it, NativeOpportunityTarget(stage.id, pipeline.id, stage.label, stage.type)) }
                    .onFailure { error.value = it.message }
            }) { Text("Review creation") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text("New opportunity in ${pipeline.name} · ${stage.label}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                fields.forEachIndexed { index, label ->
                    OutlinedTextField(values[index].value, { values[index].value = it; error.value = null },
                        Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
                }
                error.value?.let { FsBanner(it, true) }
            }
        },
    )
}
