/*
 * These functions drive the report explorer's user actions: saving a query as a list, starting a
 * reviewed write, picking a date-time for a condition, following the screen lifecycle and
 * restoring an export query. They share state through the Compose MutableState holders,
 * NativeReportsState and SavedViewDefinitionState passed in as parameters. Each entry point
 * returns without effect unless the screen is attached and idle. A generation counter, raised
 * whenever the screen hides, lets picker callbacks and launched work see that the state they
 * started from is stale. Reads go through read, and writes launch completeWrite on the given
 * scope.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.CrmReportCondition
import ch.forwardslash.android.data.CrmReportField
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeListFilterNode
import ch.forwardslash.android.data.NativeReportQuery
import ch.forwardslash.android.data.REPORT_LIST_ENTITIES
import ch.forwardslash.android.data.ReportWriteCommand
import ch.forwardslash.android.data.ReportWriteReview
import ch.forwardslash.android.data.canConfirmReportWrite
import ch.forwardslash.android.data.nativeReportQueryPayload
import ch.forwardslash.android.data.parseNativeListFilter
import ch.forwardslash.android.data.reportListPayload
import ch.forwardslash.android.data.reportLocalDateTimeValue
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Checks that the captured query can be saved as the name in listName, then runs read on that
 * query with action "save_list". Nothing happens if any guard fails, and only a failed payload
 * build sets an error.
 */
internal fun saveAsList(
    savedViews: SavedViewDefinitionState,
    reports: NativeReportsState,
    attached: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    query: MutableState<NativeReportQuery?>,
    listName: MutableState<String>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    entity: MutableState<String>,
    generation: MutableState<Long>,
    writeReview: MutableState<ReportWriteReview?>,
    confirmedWriteReview: MutableState<ReportWriteReview?>,
    writeReviewConfirming: MutableState<Boolean>,
    onDone: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    fields: MutableState<List<CrmReportField>>,
    conditions: MutableState<List<CrmReportCondition>>,
    previewRequested: MutableState<Boolean>,
    filter: MutableState<NativeListFilterNode?>,
    result: MutableState<CrmReportResult?>,
) {
    // The guard skips the call while the screen is detached, busy or loading, while a saved-view
    // list hold is active, or while a report draft exists, so a save never overlaps other work.
    if (!attached.value || busy.value || loading.value || savedViews.hasListHold || reports.draft.value != null) {
        return
    }
    // Without a captured query there is nothing to save, so the call returns without setting an
    // error.
    val current = query.value ?: return
    val name = listName.value
    // Queries on entities outside REPORT_LIST_ENTITIES are dropped without a message, unlike a
    // payload failure, which sets error.
    if (current.entity !in REPORT_LIST_ENTITIES) {
        return
    }
    // The payload is only built to validate the list before the read.
    runCatching { reportListPayload(name, nativeReportQueryPayload(current)) }
        .onFailure { error.value = it.message }
        .onSuccess {
            // Both current and name were read before validation, so the read uses exactly the
            // query and name that passed the payload check.
            read(
                reports,
                savedViews,
                scope,
                attached,
                query,
                entity,
                generation,
                busy,
                loading,
                writeReview,
                confirmedWriteReview,
                writeReviewConfirming,
                error,
                onDone,
                workspaceId,
                api,
                fields,
                conditions,
                previewRequested,
                filter,
                result,
                current,
                action = "save_list",
                listName = name,
            )
        }
}

/**
 * Starts a report write command, or resumes the one already held in reports.pending. It marks the
 * state busy and not fresh, clears all review state, and launches completeWrite with the
 * generations captured at launch.
 */
internal fun write(
    reports: NativeReportsState,
    workspaceId: String,
    savedViews: SavedViewDefinitionState,
    scope: CoroutineScope,
    attached: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    writeReview: MutableState<ReportWriteReview?>,
    generation: MutableState<Long>,
    error: MutableState<String?>,
    confirmedWriteReview: MutableState<ReportWriteReview?>,
    writeReviewConfirming: MutableState<Boolean>,
    onDone: () -> Unit,
    api: ForwardslashApi,
    result: MutableState<CrmReportResult?>,
    selectedId: MutableState<String?>,
    selectedName: MutableState<String?>,
    selectedIndex: MutableState<Int?>,
    command: ReportWriteCommand,
    review: ReportWriteReview? = null,
) {
    // pending is read once, so every check below and the value handed to completeWrite agree on
    // whether this is a resume.
    val pending = reports.pending
    // The guard rejects the call when the screen is detached, busy or loading, or when the command
    // targets another workspace. It also rejects a new command under a list hold and any command
    // that differs from the pending one. For example, with A pending, write(B) returns, while
    // write(A) still runs despite a list hold.
    if (
        !attached.value ||
        busy.value ||
        loading.value ||
        command.workspaceId != workspaceId ||
        savedViews.hasListHold && pending == null ||
        pending != null && pending != command
    ) {
        return
    }
    // A new request needs a confirmed review by the current actor; a pending one is resumed as is.
    if (
        pending == null &&
        (
            reports.actorId.value != command.actorId ||
                !canConfirmReportWrite(
                    review,
                    writeReview.value,
                    reports.evidence.value,
                    reports.fresh.value,
                    false,
                    attached.value,
                    generation.value,
                )
        )
    ) {
        // Clearing writeReview forces a new review, because the one shown no longer passes
        // canConfirmReportWrite or belongs to another actor.
        writeReview.value = null
        error.value = "Read and review the captured query again before this request."
        return
    }
    // These snapshots go to completeWrite so it can compare them with the values current when the
    // write finishes.
    val startedGeneration = generation.value
    val accessGeneration = reports.accessGeneration
    // From here busy is true, so any further write, save or restore returns at its guard until the
    // launched work clears it.
    reports.pending = command
    busy.value = true
    // Both fresh flags drop to false, so a later canConfirmReportWrite check receives fresh =
    // false until a new read marks the evidence fresh.
    reports.fresh.value = false
    savedViews.fresh = false
    writeReview.value = null
    confirmedWriteReview.value = null
    writeReviewConfirming.value = false
    error.value = null
    reports.notice.value = null
    scope.launch {
        // pending here is the value read before reports.pending was set: null for a new request,
        // or this same command for a resume.
        completeWrite(
            startedGeneration,
            reports,
            accessGeneration,
            onDone,
            savedViews,
            workspaceId,
            command,
            pending,
            api,
            attached,
            generation,
            error,
            result,
            selectedId,
            selectedName,
            busy,
            selectedIndex,
        )
    }
}

/**
 * Shows a date picker and then a time picker. It writes the chosen local date-time, converted by
 * reportLocalDateTimeValue in the system zone, into the condition at index through
 * updateCondition. Nothing is applied if that condition was edited or replaced, or if the screen
 * hid in between.
 */
internal fun chooseDateTime(
    enabled: Boolean,
    context: Context,
    conditions: MutableState<List<CrmReportCondition>>,
    generation: MutableState<Long>,
    entity: MutableState<String>,
    reports: NativeReportsState,
    attached: MutableState<Boolean>,
    result: MutableState<CrmReportResult?>,
    query: MutableState<NativeReportQuery?>,
    error: MutableState<String?>,
    savedViews: SavedViewDefinitionState,
    pickerDialog: MutableState<Dialog?>,
    index: Int,
) {
    if (!enabled) {
        return
    }
    // An index past the end of the list returns without showing a dialog.
    val condition = conditions.value.getOrNull(index) ?: return
    // The generation, entity and condition captured here are what currentDraft compares against in
    // both picker callbacks.
    val startedGeneration = generation.value
    val startedEntity = entity.value

    // The picked value only applies while the same condition is still being edited.
    fun currentDraft(): Boolean =
        attached.value &&
            generation.value == startedGeneration &&
            entity.value == startedEntity &&
            conditions.value.getOrNull(index) == condition &&
            reports.pending == null &&
            reports.draft.value == null

    // A null value, a value that is not text, or text that is not an ISO instant makes the cast or
    // parse throw inside runCatching, so the picker opens at the current time.
    val parsed =
        runCatching {
            Instant.parse(condition.value as CharSequence).atZone(ZoneId.systemDefault()).toLocalDateTime()
        }
    // Seconds and nanoseconds are zeroed because the time picker only offers hours and minutes.
    val now = LocalDateTime.now().withSecond(0).withNano(0)
    val initial = parsed.getOrDefault(now)
    // DatePickerDialog counts months from 0, so the initial month passes monthValue - 1 and the
    // callback adds 1 back. A monthValue of 3 opens as picker month 2 and returns to 3.
    val dialog =
        DatePickerDialog(
            context,
            { _, year, month, day ->
                if (currentDraft()) {
                    // The time dialog opens only if the condition is still current after the date
                    // was chosen, and its own callback checks again, because the screen may hide
                    // while it is open.
                    val timeDialog =
                        TimePickerDialog(
                            context,
                            { _, hour, minute ->
                                if (currentDraft()) {
                                    // Failures from LocalDate.of or reportLocalDateTimeValue
                                    // become the error text instead of escaping the dialog
                                    // callback.
                                    runCatching {
                                        reportLocalDateTimeValue(
                                            LocalDateTime.of(LocalDate.of(year, month + 1, day), LocalTime.of(hour, minute)),
                                            ZoneId.systemDefault(),
                                        )
                                    }.onSuccess { value ->
                                        updateCondition(
                                            conditions,
                                            reports,
                                            result,
                                            query,
                                            error,
                                            savedViews,
                                            attached,
                                            index,
                                            condition.copy(value = value),
                                        )
                                    }.onFailure { error.value = it.message }
                                }
                            },
                            initial.hour,
                            initial.minute,
                            DateFormat.is24HourFormat(context),
                        )
                    timeDialog.show()
                    // pickerDialog always holds the most recently shown dialog, here the time
                    // dialog replacing the date dialog, so hide dismisses whichever one is open.
                    pickerDialog.value = timeDialog
                }
            },
            initial.year,
            initial.monthValue - 1,
            initial.dayOfMonth,
        )
    dialog.show()
    // This is set after show, so hide can dismiss the date dialog until the time dialog replaces
    // it.
    pickerDialog.value = dialog
}

/**
 * Marks the screen attached and follows the owner's lifecycle. Stop and destroy hide the screen,
 * while start reattaches it and runs read and loadSavedReports. Disposal removes the observer and
 * hides.
 */
internal fun DisposableEffectScope.observeLifecycle(
    owner: LifecycleOwner?,
    attached: MutableState<Boolean>,
    reports: NativeReportsState,
    generation: MutableState<Long>,
    writeReview: MutableState<ReportWriteReview?>,
    confirmedWriteReview: MutableState<ReportWriteReview?>,
    writeReviewConfirming: MutableState<Boolean>,
    pickerDialog: MutableState<Dialog?>,
    savedViews: SavedViewDefinitionState,
    scope: CoroutineScope,
    query: MutableState<NativeReportQuery?>,
    entity: MutableState<String>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    onDone: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    fields: MutableState<List<CrmReportField>>,
    conditions: MutableState<List<CrmReportCondition>>,
    previewRequested: MutableState<Boolean>,
    filter: MutableState<NativeListFilterNode?>,
    result: MutableState<CrmReportResult?>,
    loadingSavedReports: MutableState<Boolean>,
    savedReportsError: MutableState<String?>,
    savedReportsReady: MutableState<Boolean>,
): DisposableEffectResult {
    // Raising generation invalidates every snapshot taken before hiding. A picker opened at
    // generation 4 sees 5 after ON_STOP, so currentDraft fails and the pick is ignored. Clearing
    // actorId and the reviews makes any later new write fail its review check until the user
    // reviews again.
    fun hide() {
        generation.value = generation.value + 1L
        attached.value = false
        reports.fresh.value = false
        reports.actorId.value = null
        writeReview.value = null
        confirmedWriteReview.value = null
        writeReviewConfirming.value = false
        pickerDialog.value?.dismiss()
        pickerDialog.value = null
    }

    // attached is set before registration, so reads triggered during addObserver already see the
    // screen as attached.
    attached.value = true
    // addObserver delivers catch-up events up to the owner's current state, so if the owner is
    // already started, ON_START runs read and loadSavedReports straight away.
    val observer =
        LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> hide()
                Lifecycle.Event.ON_START -> {
                    attached.value = true
                    read(
                        reports,
                        savedViews,
                        scope,
                        attached,
                        query,
                        entity,
                        generation,
                        busy,
                        loading,
                        writeReview,
                        confirmedWriteReview,
                        writeReviewConfirming,
                        error,
                        onDone,
                        workspaceId,
                        api,
                        fields,
                        conditions,
                        previewRequested,
                        filter,
                        result,
                    )
                    loadSavedReports(
                        reports,
                        scope,
                        attached,
                        loadingSavedReports,
                        generation,
                        savedReportsError,
                        savedViews,
                        onDone,
                        api,
                        savedReportsReady,
                    )
                }
                else -> Unit
            }
        }
    // With a null owner no observer is added, and attached stays true until disposal calls hide.
    owner?.lifecycle?.addObserver(observer)
    return onDispose {
        // The observer is removed before hide, so no lifecycle event can reattach the screen after
        // disposal.
        owner?.lifecycle?.removeObserver(observer)
        hide()
    }
}

/**
 * Copies the stored export query back into the editor state, invalidates the current result and
 * runs read on the exported query, with a notice asking for a new CSV export review. It uses the
 * same idle guard as saveAsList.
 */
internal fun restoreExportQuery(
    savedViews: SavedViewDefinitionState,
    reports: NativeReportsState,
    attached: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    entity: MutableState<String>,
    fields: MutableState<List<CrmReportField>>,
    conditions: MutableState<List<CrmReportCondition>>,
    previewRequested: MutableState<Boolean>,
    filter: MutableState<NativeListFilterNode?>,
    groupBy: MutableState<String>,
    result: MutableState<CrmReportResult?>,
    query: MutableState<NativeReportQuery?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    generation: MutableState<Long>,
    writeReview: MutableState<ReportWriteReview?>,
    confirmedWriteReview: MutableState<ReportWriteReview?>,
    writeReviewConfirming: MutableState<Boolean>,
    onDone: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
) {
    if (!attached.value || busy.value || loading.value || savedViews.hasListHold || reports.draft.value != null) {
        return
    }
    // Without a stored export query the editor is left unchanged.
    val exported = reports.exportQuery.value ?: return
    entity.value = exported.entity
    fields.value = exported.fields
    conditions.value = exported.conditions
    // Preview is requested only when the export carried a filter tree, and that tree is parsed
    // against the exported fields rather than the fields currently in the editor.
    previewRequested.value = exported.tree != null
    filter.value = exported.tree?.let { tree -> parseNativeListFilter(tree, exported.fields, true) }
    // A missing groupBy becomes an empty string.
    groupBy.value = exported.groupBy.orEmpty()
    // invalidate runs after the editor state is replaced and before the read, on the result, query
    // and error holders.
    invalidate(reports, result, query, error)
    reports.notice.value =
        "Reading the original export query. Review a new CSV export after the read completes."
    // exported is passed as the query argument, in the same position where saveAsList passes
    // current.
    read(
        reports,
        savedViews,
        scope,
        attached,
        query,
        entity,
        generation,
        busy,
        loading,
        writeReview,
        confirmedWriteReview,
        writeReviewConfirming,
        error,
        onDone,
        workspaceId,
        api,
        fields,
        conditions,
        previewRequested,
        filter,
        result,
        exported,
    )
}
