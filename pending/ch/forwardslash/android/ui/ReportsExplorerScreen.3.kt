/*
 * Helpers for a reports screen that work on Compose `MutableState` holders passed in by the
 * caller, not on state of their own. Most edits to report inputs, such as query text, fields,
 * conditions, filter node and filter text, end with a call to `invalidateReport`, which runs after
 * the new values are written. `updateFilterIfUnchanged` compares the live inputs with a snapshot
 * before writing, so a replacement built from older inputs is dropped. `runReportFromSource` only
 * forwards to `runReport`. `ReportMenu` is a dropdown whose open flag lives in a remembered state
 * and is closed again by the setters at the end of the file.
 */
package ch.forwardslash.android.ui

import android.app.Dialog
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.CrmReportCondition
import ch.forwardslash.android.data.CrmReportField
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeListFilterNode
import ch.forwardslash.android.data.NativeReportQuery
import ch.forwardslash.android.data.ReportWriteReview
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.replaceNativeListFilterNode
import kotlinx.coroutines.CoroutineScope

/**
 * The caller must pass the `Members` variant; any other `SavedListHeldCommand` makes the `as` cast
 * throw `ClassCastException` before `onSelect` runs.
 */
private fun handleMembersCommand(onSelect: (Long) -> Unit, command: SavedListHeldCommand) {
    onSelect((command as SavedListHeldCommand.Members).command.list.id)
}

/**
 * Same cast rule as the members handler, but for the `Outgoing` variant; the selected id comes
 * from the wrapped command's list.
 */
private fun handleOutgoingCommand(onSelect: (Long) -> Unit, command: SavedListHeldCommand) {
    onSelect((command as SavedListHeldCommand.Outgoing).command.list.id)
}

/**
 * Does nothing while busy or while `state.pending` is non-null, so a draft tied to an in-flight
 * write is never dropped; otherwise it clears both the draft and the pending review.
 */
private fun resetDraft(
    state: NativeReportsState,
    isBusyState: MutableState<Boolean>,
    pendingState: MutableState<ReportWriteReview?>,
 ) {
    if (isBusy(isBusyState)) return
    if (state.pending != null) return
    state.draft.value = null
    setPendingReview(pendingState, null)
}

/**
 * Puts `text` into the query and resets every other input to empty, including the schema entity.
 * `invalidateReport` is called last so it sees the cleared values.
 */
private fun clearReport(text: String, state: NativeReportsState, queryState: MutableState<String>, fieldsState: MutableState<List<CrmReportField>>, conditionsState: MutableState<List<CrmReportCondition>>, filterState: MutableState<NativeListFilterNode?>, filterTextState: MutableState<String>, resultState: MutableState<CrmReportResult?>, queryHolder: MutableState<NativeReportQuery?>, textHolder: MutableState<String>) {
    setQueryText(queryState, text)
    setFields(fieldsState, emptyList())
    setConditions(conditionsState, emptyList())
    setFilterNode(filterState, null)
    setFilterText(filterTextState, "")
    state.schemaEntity.value = null
    invalidateReport(state, resultState, queryHolder, textHolder)
}

// Applies the replacement only while the report inputs are still the ones it was made for.
private fun updateFilterIfUnchanged(
    filterId: Long,
    text: String,
    fields: List<CrmReportField>,
    node: NativeListFilterNode,
    newFields: List<CrmReportField>,
    newNode: NativeListFilterNode,
    replacement: NativeListFilterNode,
    idState: MutableState<Long>,
    textState: MutableState<String>,
    fieldsState: MutableState<List<CrmReportField>>,
    filterState: MutableState<NativeListFilterNode?>,
    reportState: NativeReportsState,
    resultState: MutableState<CrmReportResult?>,
    queryState: MutableState<NativeReportQuery?>,
    textHolder: MutableState<String>,
 ) {
    // All four checks must hold: the filter id, the query text, the field list and the filter
    // node. Lists compare element by element with `==`, so an equal rebuilt list still counts as
    // current. If any check fails, for example because the query was edited after the snapshot was
    // taken, nothing is written and the report is left alone.
    val stillCurrent = currentFilterId(idState) == filterId
        && currentQuery(textState) == text
        && currentFields(fieldsState) == fields
        && currentFilterNode(filterState) == node
    if (stillCurrent) {
        // The new tree is built from the snapshot `node`, which the check above has just shown to
        // equal the live one.
        setFilterNode(filterState, replaceNativeListFilterNode(node, newFields, newNode, replacement))
        invalidateReport(reportState, resultState, queryState, textHolder)
    }
}

/**
 * Besides storing the node, this switches editing on, which `applyFilterText` does not do.
 */
private fun applyFilterNode(node: NativeListFilterNode, filterState: MutableState<NativeListFilterNode?>, editingState: MutableState<Boolean>, reportState: NativeReportsState, resultState: MutableState<CrmReportResult?>, queryState: MutableState<NativeReportQuery?>, textState: MutableState<String>) {
    setFilterNode(filterState, node)
    setEditing(editingState, true)
    invalidateReport(reportState, resultState, queryState, textState)
}

private fun applyFilterText(text: String, filterTextState: MutableState<String>, reportState: NativeReportsState, resultState: MutableState<CrmReportResult?>, queryState: MutableState<NativeReportQuery?>, textState: MutableState<String>) {
    setFilterText(filterTextState, text)
    invalidateReport(reportState, resultState, queryState, textState)
}

/**
 * Arguments go to `runReport` by position in this exact order, with only `source` named, so
 * reordering either parameter list silently swaps same-typed states.
 */
private fun runReportFromSource(
    source: String,
    writeBack: Boolean,
    state: NativeReportsState,
    viewState: SavedViewDefinitionState,
    queryTextState: MutableState<String>,
    fieldsState: MutableState<List<CrmReportField>>,
    conditionsState: MutableState<List<CrmReportCondition>>,
    filterState: MutableState<NativeListFilterNode?>,
    filterTextState: MutableState<String>,
    resultState: MutableState<CrmReportResult?>,
    queryState: MutableState<NativeReportQuery?>,
    previewState: MutableState<CrmReportResult?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    scope: CoroutineScope,
    moduleState: MutableState<String?>,
    modulesState: MutableState<List<CrmModuleItem>>,
    moduleErrorState: MutableState<String?>,
    requestIdState: MutableState<Long>,
    onDone: () -> Unit,
    listId: String,
    api: ForwardslashApi,
    reviewState: MutableState<ReportWriteReview?>,
) {
    runReport(
        writeBack, state, viewState, queryTextState, fieldsState, conditionsState, filterState,
        filterTextState, resultState, queryState, previewState, errorState, busyState, messageState,
        scope, moduleState, modulesState, moduleErrorState, requestIdState, onDone, listId, api,
        reviewState, source = source
    )
}

@Composable
private fun ReportMenu(title: String, options: List<Pair<String, String>>, enabled: Boolean = true, onSelect: (String) -> Unit) {
    val state = remember { mutableStateOf(false) }
    Box {
        // The button is disabled when there are no options, so an empty menu can never be opened.
        // The click lambda is remembered and captures only the remembered flag.
        TextButton(onClick = remember { { setMenuExpanded(state, true) } }, modifier = Modifier.fillMaxWidth(), enabled = enabled && options.isNotEmpty()) {
            androidx.compose.material3.Text(title)
        }
        // Because `enabled` is part of `expanded`, disabling the menu hides it without clearing
        // the flag. It shows again if `enabled` returns while the flag is still true.
        DropdownMenu(expanded = isMenuExpanded(state) && enabled, onDismissRequest = remember { { setMenuExpanded(state, false) } }) {
            // Each pair is (value, label). `onSelect` gets `first` and the item shows `second`,
            // and the menu closes after the callback returns.
            options.forEach { item ->
                androidx.compose.material3.DropdownMenuItem(text = { androidx.compose.material3.Text(item.second) }, onClick = {
                    onSelect(item.first)
                    setMenuExpanded(state, false)
                })
            }
        }
    }
}

/**
 * From here to the end, each accessor reads or writes one holder directly, with no checks. Writing
 * a value is what triggers recomposition of readers.
 */
private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

private fun setQueryText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setFields(state: MutableState<List<CrmReportField>>, fields: List<CrmReportField>) {
    state.value = fields
}

private fun setConditions(state: MutableState<List<CrmReportCondition>>, conditions: List<CrmReportCondition>) {
    state.value = conditions
}

private fun setFilterNode(state: MutableState<NativeListFilterNode?>, node: NativeListFilterNode?) {
    state.value = node
}

private fun setFilterText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setReportResult(state: MutableState<CrmReportResult?>, result: CrmReportResult?) {
    state.value = result
}

private fun setReportQuery(state: MutableState<NativeReportQuery?>, query: NativeReportQuery?) {
    state.value = query
}

private fun setPreviewResult(state: MutableState<CrmReportResult?>, result: CrmReportResult?) {
    state.value = result
}

private fun setErrorText(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setMessageText(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setModuleQuery(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setModuleItems(state: MutableState<List<CrmModuleItem>>, items: List<CrmModuleItem>) {
    state.value = items
}

private fun setModuleError(state: MutableState<String?>, text: String?) {
    state.value = text
}

/**
 * This and `setConfirmedReview` have identical bodies; which holder changes depends only on the
 * state the caller passes.
 */
private fun setPendingReview(state: MutableState<ReportWriteReview?>, review: ReportWriteReview?) {
    state.value = review
}

private fun setConfirmedReview(state: MutableState<ReportWriteReview?>, review: ReportWriteReview?) {
    state.value = review
}

/**
 * Holds a platform `Dialog` object in Compose state; passing `null` only drops the reference held
 * here.
 */
private fun setActiveDialog(state: MutableState<Dialog?>, dialog: Dialog?) {
    state.value = dialog
}
