/*
 * Packages a "restore export query" step as a zero-argument function object. The constructor
 * captures the saved-view and report states, the Compose MutableState holders (including groupBy),
 * the coroutine scope, the API client, the workspace id and the session-expiry callback. invoke
 * passes them all to restoreExportQuery. Because the holders are shared references, the function
 * sees their current contents at call time, and any updates it makes appear in the same states the
 * UI reads. An instance can be handed to any caller expecting () -> Unit.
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

/** Restore export query action helper; forwards every captured state to [restoreExportQuery]. */
internal class RestoreExportQueryAction(
    private val parent: SavedViewDefinitionState,
    private val state: NativeReportsState,
    private val visible: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val schemaLoading: MutableState<Boolean>,
    private val entity: MutableState<String>,
    private val fields: MutableState<List<CrmReportField>>,
    private val conditions: MutableState<List<CrmReportCondition>>,
    private val nestedMode: MutableState<Boolean>,
    private val filterTree: MutableState<NativeListFilterNode?>,
    private val groupBy: MutableState<String?>,
    private val result: MutableState<CrmReportResult?>,
    private val activeQuery: MutableState<NativeReportQuery?>,
    private val error: MutableState<String>,
    private val scope: CoroutineScope,
    private val generation: MutableState<Long>,
    private val confirmation: MutableState<ReportWriteReview?>,
    private val reviewedHold: MutableState<ReportWriteReview?>,
    private val releaseOpen: MutableState<Boolean>,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val api: ForwardslashApi
) : () -> Unit {
    /**
     * Every call forwards the identical captured set; no state is kept in the object itself, so
     * repeated calls rerun restoreExportQuery.
     */
    override fun invoke() {
        // Arguments are positional and here match the constructor's order. Many share a type
        // (several MutableState<Boolean>, two MutableState<ReportWriteReview?>), so a misordered
        // edit would still compile. Check any reorder against restoreExportQuery's signature.
        restoreExportQuery(parent, state, visible, loading, schemaLoading, entity, fields, conditions,
            nestedMode, filterTree, groupBy, result, activeQuery, error, scope, generation,
            confirmation, reviewedHold, releaseOpen, onSessionExpired, workspaceId, api)
    }

}
