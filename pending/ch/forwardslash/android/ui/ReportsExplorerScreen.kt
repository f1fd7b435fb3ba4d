/*
 * Holds the report explorer's screen logic as top-level functions over Compose MutableState
 * holders that the caller owns and passes in, together with NativeReportsState and
 * SavedViewDefinitionState. Small accessors read or write one state value each. edit guards
 * condition changes, and invalidate clears the output derived from earlier runs. loadSavedReports
 * and read record the current request id and reports.accessGeneration before launching a coroutine
 * task, so each task receives the values from the moment it was requested. runReport builds a
 * query from the editor state and hands it to read, which picks the final query by priority.
 */
package ch.forwardslash.android.ui

import android.app.Dialog
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.CrmReportCondition
import ch.forwardslash.android.data.CrmReportField
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeListFilterNode
import ch.forwardslash.android.data.NativeReportQuery
import ch.forwardslash.android.data.ReportWriteCommand
import ch.forwardslash.android.data.ReportWriteReview
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.captureNativeReportQuery
import ch.forwardslash.android.data.captureNativeTreeReportQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each accessor below reads or writes the value of the MutableState it is given and keeps no state
 * of its own. Because the parameters are plain MutableState of common types such as Boolean or
 * String, nothing ties a getter to one particular holder, so callers must pass the matching
 * holder.
 */
fun getEntity(state: MutableState<String>): String = state.value

fun getFields(state: MutableState<List<CrmReportField>>): List<CrmReportField> = state.value

fun getConditions(state: MutableState<List<CrmReportCondition>>): List<CrmReportCondition> = state.value

fun isTreeMode(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getFilterTree(state: MutableState<NativeListFilterNode?>): NativeListFilterNode? = state.value

fun getFilterText(state: MutableState<String>): String = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

fun setLoadingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getIndex(state: MutableState<Int>): Int = state.value

fun setIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun getResult(state: MutableState<CrmReportResult?>): CrmReportResult? = state.value

fun getQuery(state: MutableState<NativeReportQuery?>): NativeReportQuery? = state.value

private fun getCurrentResult(state: MutableState<CrmReportResult>): CrmReportResult = state.value

private fun getEntityName(state: MutableState<String?>): String? = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

fun setRunning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLabel(state: MutableState<String>): String = state.value

private fun getHint(state: MutableState<String>): String = state.value

private fun getModules(state: MutableState<List<CrmModuleItem>>): List<CrmModuleItem> = state.value

private fun isInFlight(state: MutableState<Boolean>): Boolean = state.value

fun setInFlight(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getTitle(state: MutableState<String?>): String? = state.value

fun isReady(state: MutableState<Boolean>): Boolean = state.value

private fun setReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getRequestId(state: MutableState<Long>): Long = state.value

private fun setRequestId(state: MutableState<Long>, value: Long) {
    state.value = value
}

fun getReview(state: MutableState<ReportWriteReview?>): ReportWriteReview? = state.value

fun getDraftReview(state: MutableState<ReportWriteReview?>): ReportWriteReview? = state.value

private fun isExporting(state: MutableState<Boolean>): Boolean = state.value

fun setExporting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDialog(state: MutableState<Dialog?>): Dialog? = state.value

/**
 * Runs action only when the screen is ready and nothing is in progress. Blocking cases are a
 * report or schema load, a pending write, a held Reports read, or an open draft. A refused edit is
 * dropped with no message, so the caller cannot tell that it was ignored.
 */
fun edit(
    reports: NativeReportsState,
    savedView: SavedViewDefinitionState,
    ready: MutableState<Boolean>,
    action: () -> Unit,
) {
    // Only a held read whose command is SavedListHeldCommand.Reports blocks editing here; a held
    // read of any other command type lets the edit through.
    if (!ready.value || reports.loading.value || reports.schemaLoading.value || reports.pending != null || (savedView.requiredRead?.command is SavedListHeldCommand.Reports) || reports.draft.value != null) return
    action()
}

/**
 * Clears the last result, the query it came from, the evidence and the message, and marks reports
 * as not fresh. This keeps output from a previous run from being shown next to conditions that no
 * longer produced it.
 */
fun invalidate(
    reports: NativeReportsState,
    resultState: MutableState<CrmReportResult?>,
    queryState: MutableState<NativeReportQuery?>,
    messageState: MutableState<String?>,
) {
    setResult(resultState, null)
    setQuery(queryState, null)
    reports.evidence.value = null
    reports.fresh.value = false
    setMessage(messageState, null)
}

/**
 * Replaces one condition through edit, so the same guards apply. It then invalidates the old
 * result. Example: conditions [a, b, c] with targetIndex 1 become [a, condition, c]. A targetIndex
 * outside 0 until size matches no element, so the list is copied unchanged, yet invalidate still
 * clears the result.
 */
fun updateCondition(
    conditionsState: MutableState<List<CrmReportCondition>>,
    reports: NativeReportsState,
    resultState: MutableState<CrmReportResult?>,
    queryState: MutableState<NativeReportQuery?>,
    messageState: MutableState<String?>,
    savedView: SavedViewDefinitionState,
    ready: MutableState<Boolean>,
    targetIndex: Int,
    condition: CrmReportCondition,
) {
    edit(reports, savedView, ready) {
        // mapIndexed builds a new list rather than changing the old one in place.
        setConditions(
            conditionsState,
            getConditions(conditionsState).mapIndexed { index, item ->
                if (index == targetIndex) condition else item
            },
        )
        invalidate(reports, resultState, queryState, messageState)
    }
}

/**
 * Runs one saved-report load at a time and returns at once when the screen is not ready or a load
 * is already in flight. The request id and access generation are read before launch and passed to
 * loadSavedReportsTask, so the task gets the values from the moment of the call rather than from
 * when the coroutine starts.
 */
fun loadSavedReports(
    reports: NativeReportsState,
    scope: CoroutineScope,
    ready: MutableState<Boolean>,
    inFlight: MutableState<Boolean>,
    requestIdState: MutableState<Long>,
    entityState: MutableState<String?>,
    savedView: SavedViewDefinitionState,
    onComplete: () -> Unit,
    api: ForwardslashApi,
    modulesState: MutableState<List<CrmModuleItem>>,
) {
    if (!ready.value || inFlight.value) return
    val request = requestIdState.value
    val generation = reports.accessGeneration
    // inFlight is set before the launch so that a second call arriving before the coroutine runs
    // is turned away by the check above.
    setInFlight(inFlight, true)
    setEntity(entityState, null)
    scope.launch {
        loadSavedReportsTask(
            request = request,
            reports = reports,
            generation = generation,
            savedView = savedView,
            onComplete = onComplete,
            api = api,
            ready = ready,
            requestIdState = requestIdState,
            modulesState = modulesState,
            entityState = entityState,
            inFlight = inFlight,
        )
    }
}

/**
 * Starts a report read from whichever query source applies. It first resets the per-run state on
 * the calling thread, then launches readReportsTask with the chosen sources and the captured
 * request id, generation and entity.
 */
private fun read(
    reports: NativeReportsState,
    savedView: SavedViewDefinitionState,
    scope: CoroutineScope,
    ready: MutableState<Boolean>,
    queryState: MutableState<NativeReportQuery?>,
    entityState: MutableState<String>,
    requestIdState: MutableState<Long>,
    runningState: MutableState<Boolean>,
    loadingFlag: MutableState<Boolean>,
    reviewState: MutableState<ReportWriteReview?>,
    draftReviewState: MutableState<ReportWriteReview?>,
    exportingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    onComplete: () -> Unit,
    title: String,
    api: ForwardslashApi,
    fieldsState: MutableState<List<CrmReportField>>,
    conditionsState: MutableState<List<CrmReportCondition>>,
    treeModeState: MutableState<Boolean>,
    filterTreeState: MutableState<NativeListFilterNode?>,
    resultState: MutableState<CrmReportResult?>,
    query: NativeReportQuery? = null,
    format: String? = null,
    force: Boolean = false,
    savedViewName: String? = null,
    reason: String? = null,
    command: ReportWriteCommand? = null,
) {
    // Unlike edit, this does not check for a pending write, a held read or a draft; those are used
    // below as query sources instead.
    if (!ready.value || reports.loading.value || reports.schemaLoading.value) return
    val heldRead = savedView.requiredRead
    val selectedWriteCommand = reports.pending
    // Explicit query first, then the pending write, the held list read, the draft and finally the last run.
    val readyQuery = query
        ?: selectedWriteCommand?.query
        ?: heldRead?.command.let { (it as? SavedListHeldCommand.Reports)?.command?.query }
        ?: reports.draft.value?.query
        ?: getQuery(queryState)
    val activeQuery = readyQuery
    // When every source is null, activeQuery is null and the entity falls back to entityState. For
    // example, with no explicit query, no pending write, no held Reports read, no draft and an
    // empty queryState, readReportsTask receives a null query with the entity from entityState.
    val entity = activeQuery?.entity ?: getEntity(entityState)
    // Captured now, as in loadSavedReports, so the task sees the request id and generation from
    // when the read was requested.
    val request = getRequestId(requestIdState)
    val generation = reports.accessGeneration
    // These resets run synchronously before the launch. The UI shows the run as started and drops
    // the previous review, draft review, export flag, actor and message at once, before the task
    // has produced anything.
    setRunning(runningState, true)
    setLoadingFlag(loadingFlag, true)
    reports.fresh.value = false
    reports.actorId.value = null
    setReview(reviewState, null)
    setDraftReview(draftReviewState, null)
    setExporting(exportingState, false)
    setMessage(messageState, null)
    scope.launch {
        readReportsTask(
            request = request,
            reports = reports,
            generation = generation,
            onComplete = onComplete,
            savedView = savedView,
            title = title,
            entity = entity,
            activeQuery = activeQuery,
            format = format,
            force = force,
            selectedWriteCommand = selectedWriteCommand,
            heldRead = heldRead,
            command = command,
            savedViewName = savedViewName,
            api = api,
            ready = ready,
            requestIdState = requestIdState,
            messageState = messageState,
            entityState = entityState,
            fieldsState = fieldsState,
            conditionsState = conditionsState,
            treeModeState = treeModeState,
            filterTreeState = filterTreeState,
            draftReviewState = draftReviewState,
            exportingState = exportingState,
            queryState = queryState,
            resultState = resultState,
            reviewState = reviewState,
            reason = reason,
            loadingFlag = loadingFlag,
            runningState = runningState,
        )
    }
}

/**
 * Builds a query from the current editor state and passes it to read as the explicit query, which
 * takes first priority there. It returns without doing anything when the screen is not ready, a
 * load is running, the screen is busy or a draft is open.
 */
private fun runReport(
    force: Boolean,
    reports: NativeReportsState,
    savedView: SavedViewDefinitionState,
    ready: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    queryState: MutableState<NativeReportQuery?>,
    treeModeState: MutableState<Boolean>,
    entityState: MutableState<String>,
    fieldsState: MutableState<List<CrmReportField>>,
    filterTreeState: MutableState<NativeListFilterNode?>,
    filterTextState: MutableState<String>,
    conditionsState: MutableState<List<CrmReportCondition>>,
    scope: CoroutineScope,
    requestIdState: MutableState<Long>,
    reviewState: MutableState<ReportWriteReview?>,
    draftReviewState: MutableState<ReportWriteReview?>,
    exportingState: MutableState<Boolean>,
    onComplete: () -> Unit,
    title: String,
    api: ForwardslashApi,
    resultState: MutableState<CrmReportResult?>,
    format: String? = null,
    savedViewName: String? = null,
) {
    if (!isReady(ready) || isLoading(loadingState) || isBusy(busyState) || reports.draft.value != null) return
    // A CSV export is refused while the saved view holds a list request. Only the message is set,
    // and nothing is launched.
    if (format == "csv" && savedView.hasListHold) {
        setMessage(messageState, "Resolve the held list request before another export.")
        return
    }
    // Query building runs inside runCatching, so a failure in any branch becomes a message instead
    // of escaping. With a saved view name, the stored query must be non-null. In tree mode, a
    // filter tree must be set. requireNotNull throws IllegalArgumentException when either is
    // missing.
    runCatching {
        if (savedViewName != null) {
            requireNotNull(getQuery(queryState))
        } else if (isTreeMode(treeModeState)) {
            captureNativeTreeReportQuery(
                getEntity(entityState), getFields(fieldsState), requireNotNull(getFilterTree(filterTreeState)),
                getFilterText(filterTextState),
            )
        } else {
            captureNativeReportQuery(
                getEntity(entityState),
                getFields(fieldsState),
                getConditions(conditionsState),
                getFilterText(filterTextState),
            )
        }
    }.fold({
        // On success, the built query reaches read as its explicit query argument, so it wins over
        // any pending write, held read, draft or stored query.
        read(
            reports, savedView, scope, ready, queryState, entityState, requestIdState, loadingState, busyState,
            reviewState, draftReviewState, exportingState, messageState, onComplete, title, api, fieldsState, conditionsState,
            treeModeState, filterTreeState, resultState, it, format = if (format == "csv") "export" else null, force = force,
            savedViewName = savedViewName,
        )
    }) { error -> setMessage(messageState, error.message) }
}
