/*
 * Packages a saved view's "save as list" step as a zero-argument function object. The constructor
 * captures the definition and report states, the Compose MutableState holders, the coroutine
 * scope, the API client, the workspace id and the session-expiry callback. invoke then hands them
 * all to saveAsList. The holders are passed as MutableState references, not values, so saveAsList
 * reads their contents at call time, and its writes land in the same states the UI observes. An
 * instance fits anywhere a () -> Unit is expected.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmReportCondition
import ch.forwardslash.android.data.CrmReportField
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeListFilterNode
import ch.forwardslash.android.data.NativeReportQuery
import ch.forwardslash.android.data.ReportWriteReview
import kotlinx.coroutines.CoroutineScope

/** Saved view "save as list" action helper; forwards every captured state to [saveAsList]. */
internal class SaveAsListAction(
    private val parent: SavedViewDefinitionState,
    private val state: NativeReportsState,
    private val visible: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val schemaLoading: MutableState<Boolean>,
    private val activeQuery: MutableState<NativeReportQuery?>,
    private val listName: MutableState<String>,
    private val error: MutableState<String>,
    private val scope: CoroutineScope,
    private val entity: MutableState<String>,
    private val generation: MutableState<Long>,
    private val confirmation: MutableState<ReportWriteReview?>,
    private val reviewedHold: MutableState<ReportWriteReview?>,
    private val releaseOpen: MutableState<Boolean>,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val api: ForwardslashApi,
    private val fields: MutableState<List<CrmReportField>>,
    private val conditions: MutableState<List<CrmReportCondition>>,
    private val nestedMode: MutableState<Boolean>,
    private val filterTree: MutableState<NativeListFilterNode?>,
    private val result: MutableState<CrmReportResult?>
) : () -> Unit {
    /**
     * Nothing is cached between calls: each call forwards the same captured references and runs
     * saveAsList again.
     */
    override fun invoke() {
        // Arguments follow saveAsList's parameter order, which differs from the constructor's
        // (fields, conditions, nestedMode, filterTree and result come last). The call is
        // positional, and swapping two same-typed holders such as visible and loading would still
        // compile. Keep it matched to the signature whenever either side changes.
        saveAsList(parent, state, visible, loading, schemaLoading, activeQuery, listName, error, scope,
            entity, generation, confirmation, reviewedHold, releaseOpen, onSessionExpired, workspaceId, api,
            fields, conditions, nestedMode, filterTree, result)
    }

}
