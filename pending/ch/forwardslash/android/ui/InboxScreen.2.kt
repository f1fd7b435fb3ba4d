/*
 * Holds thin read and write helpers over Compose MutableState holders, plus loadPage, which
 * fetches one page of the inbox into those holders. loadPage bumps a shared generation counter and
 * copies every filter value before it launches a coroutine. Inside that coroutine it checks the
 * date range, calls the API on the IO dispatcher, and drops the result if a newer load has started
 * since. A 401 response goes to onSessionExpired. Otherwise the parsed page replaces the items,
 * campaigns and cursor state, or its failure message becomes the error, so the UI holding these
 * states redraws from them.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxCampaignOption
import ch.forwardslash.android.data.InboxEmailMessage
import ch.forwardslash.android.data.InboxItem
import ch.forwardslash.android.data.InboxPageResult
import ch.forwardslash.android.data.InboxThreadSummary
import ch.forwardslash.android.data.inboxDateRange
import ch.forwardslash.android.data.parseInboxPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each helper below only returns or assigns the value of the state it is given and adds no logic
 * of its own.
 */
private fun readItems(state: MutableState<List<InboxItem>>): List<InboxItem> {
    return state.value
}

private fun readSelectedItem(state: MutableState<InboxItem>): InboxItem {
    return state.value
}

private fun readThreadLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeThreadLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readThreadMessages(state: MutableState<List<InboxEmailMessage>>): List<InboxEmailMessage> {
    return state.value
}

private fun readThreadSummary(state: MutableState<InboxThreadSummary>): InboxThreadSummary {
    return state.value
}

private fun readReplyDraft(state: MutableState<String>): String {
    return state.value
}

internal fun readNextCursor(state: MutableState<String?>): String? {
    return state.value
}

internal fun readCursorHistory(state: MutableState<List<String>>): List<String> {
    return state.value
}

internal fun readCurrentCursor(state: MutableState<String?>): String? {
    return state.value
}

private fun readSearchDraft(state: MutableState<String>): String {
    return state.value
}

private fun readQuery(state: MutableState<String>): String {
    return state.value
}

private fun readView(state: MutableState<String>): String {
    return state.value
}

private fun readType(state: MutableState<String>): String {
    return state.value
}

private fun readStatus(state: MutableState<String>): String {
    return state.value
}

private fun readSort(state: MutableState<String>): String {
    return state.value
}

internal fun readCampaign(state: MutableState<String>): String {
    return state.value
}

private fun readFrom(state: MutableState<String>): String {
    return state.value
}

private fun readTo(state: MutableState<String>): String {
    return state.value
}

internal fun readCampaigns(state: MutableState<List<InboxCampaignOption>>): List<InboxCampaignOption> {
    return state.value
}

private fun readFiltersOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFiltersOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSending(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readNotice(state: MutableState<String>): String {
    return state.value
}

private fun readError(state: MutableState<String?>): String? {
    return state.value
}

private fun readStatusMessage(state: MutableState<String>): String {
    return state.value
}

internal fun readSelectedTab(state: MutableState<Int>): Int {
    return state.value
}

internal fun writeSelectedTab(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readDetailTab(state: MutableState<Int>): Int {
    return state.value
}

internal fun writeDetailTab(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * loadPage uses this counter to tell its newest request from older ones that are still running.
 */
private fun readPageGeneration(state: MutableState<Int>): Int {
    return state.value
}

private fun writePageGeneration(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readActionMessage(state: MutableState<String>): String {
    return state.value
}

/**
 * A null cursor asks for the first page. previous is the cursor history the caller wants in place
 * once this page loads. It is written only on success, so a failed or stale load leaves the old
 * history and cursors untouched.
 */
internal fun loadPage(
    scope: CoroutineScope,
    pageGeneration: MutableState<Int>,
    view: MutableState<String>,
    type: MutableState<String>,
    status: MutableState<String>,
    query: MutableState<String>,
    sort: MutableState<String>,
    campaign: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    onSessionExpired: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ForwardslashApi,
    items: MutableState<List<InboxItem>>,
    campaigns: MutableState<List<InboxCampaignOption>>,
    nextCursor: MutableState<String?>,
    currentCursor: MutableState<String?>,
    cursorHistory: MutableState<List<String>>,
    cursor: String? = null,
    previous: List<String> = emptyList()
) {
    // The counter is raised before launch, so any earlier request still running will see a
    // mismatch. For example, two quick calls from 3 give generations 4 and 5; when the first
    // returns it compares 4 against 5 and discards its response.
    writePageGeneration(pageGeneration, readPageGeneration(pageGeneration) + 1)
    val generation = readPageGeneration(pageGeneration)
    // Filters are copied now, outside the coroutine, so the request uses the values from call time
    // even if the user edits them while it runs.
    val requestedView = readView(view)
    val requestedType = readType(type)
    val requestedStatus = readStatus(status)
    val requestedQuery = readQuery(query)
    val requestedSort = readSort(sort)
    val requestedCampaign = readCampaign(campaign)
    val requestedFrom = readFrom(from)
    val requestedTo = readTo(to)
    scope.launch {
        writeLoading(loading, true)
        writeError(error, null)
        // Any exception thrown by inboxDateRange stops the load before the network call. Its
        // message is shown, or the fallback text if the message is null, and loading is turned
        // off.
        val range = runCatching { inboxDateRange(requestedFrom, requestedTo) }.getOrElse {
            writeError(error, it.message ?: "Choose a valid inbox date range.")
            writeLoading(loading, false)
            return@launch
        }
        // The blocking fetch runs on the IO dispatcher, and the rest of the coroutine resumes in
        // the scope's context to write state.
        val response = withContext(Dispatchers.IO) {
            api.fetchInbox(
                requestedView,
                requestedType,
                requestedStatus,
                requestedQuery,
                requestedSort,
                cursor,
                requestedCampaign,
                range.first,
                range.second
            )
        }
        // A newer load has started since this one; its result wins.
        if (generation != readPageGeneration(pageGeneration)) {
            // The stale path leaves loading as it is; the newer load sets it and clears it itself.
            return@launch
        }
        // A 401 skips parsing entirely, so the items and cursors from the last good page stay in
        // place while the session callback runs.
        if (response.status == 401) {
            writeLoading(loading, false)
            onSessionExpired()
            return@launch
        }
        // On Ready, the cursor used for this request becomes currentCursor, so the same page can
        // be requested again. On Failed, only the error changes and the existing list stays.
        when (val result = parseInboxPage(response)) {
            is InboxPageResult.Ready -> {
                writeItems(items, result.page.items)
                writeCampaigns(campaigns, result.page.campaigns)
                writeNextCursor(nextCursor, result.page.nextCursor)
                writeCurrentCursor(currentCursor, cursor)
                writeCursorHistory(cursorHistory, previous)
            }
            is InboxPageResult.Failed -> writeError(error, result.message)
        }
        // Reached after both Ready and Failed, so a finished load always ends its loading state,
        // whatever the parse outcome.
        writeLoading(loading, false)
    }
}
