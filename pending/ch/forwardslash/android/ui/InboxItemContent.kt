/*
 * Draws one lazy-list inbox entry from its index: the item's record row on top and a row of triage
 * actions below. Every MutableState holder passes unchanged into the click handler and the action
 * callback, so both work on the same filter, paging, selection, busy and error state that the
 * caller also holds. Actions are offered only while no item is busy, no triage is pending and the
 * thread is writable. Reading those two states during composition makes each row recompose when
 * either one changes.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxItem

import kotlinx.coroutines.CoroutineScope

// Renders one inbox row followed by its triage actions.
class InboxItemContent(
    private val items: List<InboxItem>,
    private val pendingTriage: MutableState<PendingTriage?>,
    private val canWriteThread: Boolean,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val view: MutableState<InboxView>,
    private val type: MutableState<InboxType?>,
    private val status: MutableState<InboxStatus?>,
    private val appliedQuery: MutableState<String>,
    private val sort: MutableState<InboxSort>,
    private val campaignId: MutableState<String?>,
    private val fromDate: MutableState<String?>,
    private val toDate: MutableState<String?>,
    private val selectedItem: MutableState<UnifiedItem?>,
    private val busyItemId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val currentCursor: MutableState<String?>,
    private val cursorHistory: MutableState<List<String?>>,
    private val pageGeneration: MutableState<Long>,
    private val loading: MutableState<Boolean>,
    private val itemsState: MutableState<List<InboxItem>>,
    private val campaigns: MutableState<List<Pair<String, String>>>,
    private val nextCursor: MutableState<String?>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        // i must be a valid index into items, the list fixed when this object was built rather
        // than itemsState's current value, or the lookup throws IndexOutOfBoundsException.
        val item = items[i]
        Column(Modifier.fillMaxWidth()) {
            // The click handler is cached across recompositions. It is rebuilt only when the item,
            // the write flag or one of the listed holders is replaced. Holders outside the key
            // list, such as selectedItem or busyItemId, are still handed in but do not force a
            // rebuild.
            FsRecordRow(title = item.title, subtitle = item.preview,
                onClick = remember(
                    item, pendingTriage, canWriteThread, scope, api, onSessionExpired,
                    view, type, status, appliedQuery, sort, campaignId, fromDate, toDate,
                ) {
                    // RecordClickAction gets the holders themselves rather than their values.
                    // Whatever it reads from them is current when it reads, not a copy taken
                    // during this composition.
                    RecordClickAction(
                        item = item,
                        canWriteThread = canWriteThread,
                        selectedItem = selectedItem,
                        pendingTriage = pendingTriage,
                        scope = scope,
                        busyItemId = busyItemId,
                        error = error,
                        onSessionExpired = onSessionExpired,
                        api = api,
                        currentCursor = currentCursor,
                        cursorHistory = cursorHistory,
                        pageGeneration = pageGeneration,
                        view = view,
                        type = type,
                        status = status,
                        appliedQuery = appliedQuery,
                        sort = sort,
                        campaignId = campaignId,
                        fromDate = fromDate,
                        toDate = toDate,
                        loading = loading,
                        itemsState = itemsState,
                        campaigns = campaigns,
                        nextCursor = nextCursor,
                    )
                })
            // For example, if busyItemId holds any id, every row gets canAct false, not just the
            // busy one. A read-only thread (canWriteThread false) disables actions whatever the
            // state holds.
            val canAct = busyItemId.value == null && pendingTriage.value == null && canWriteThread
            // Keyed like the click handler. A different item at this index yields a fresh
            // callback, so actions never go to the item that was here before.
            val onAction = remember(
                pendingTriage, canWriteThread, scope, api, onSessionExpired, view, type,
                status, appliedQuery, sort, campaignId, fromDate, toDate, item,
            ) {
                RecordActionCallback(
                    item = item,
                    pendingTriage = pendingTriage,
                    canWriteThread = canWriteThread,
                    scope = scope,
                    busyItemId = busyItemId,
                    error = error,
                    onSessionExpired = onSessionExpired,
                    api = api,
                    selectedItem = selectedItem,
                    currentCursor = currentCursor,
                    cursorHistory = cursorHistory,
                    pageGeneration = pageGeneration,
                    view = view,
                    type = type,
                    status = status,
                    appliedQuery = appliedQuery,
                    sort = sort,
                    campaignId = campaignId,
                    fromDate = fromDate,
                    toDate = toDate,
                    loading = loading,
                    itemsState = itemsState,
                    campaigns = campaigns,
                    nextCursor = nextCursor,
                )
            }
            // The 8dp spacing and top alignment apply to whatever children InboxItemActions emits
            // into this row.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                InboxItemActions(item = item, canAct = canAct, onAction = onAction)
            }
        }
    }
}
