/*
 * Fetches one page of tasks for the current due filter and done toggle, then writes it into shared
 * Compose state. The network call runs on the IO dispatcher. Afterward, state is written only if
 * the caller's generation still equals requestGeneration, so each new load must bump that counter
 * first.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.CrmTask
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TaskPageResult
import ch.forwardslash.android.data.parseTaskPage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun loadTaskPage(
    generation: Int,
    onSessionExpired: () -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    api: ForwardslashApi,
    dueFilter: androidx.compose.runtime.MutableState<String?>,
    requestGeneration: androidx.compose.runtime.MutableState<Int>,
    tasks: androidx.compose.runtime.MutableState<List<CrmTask>>,
    nextCursor: androidx.compose.runtime.MutableState<String?>,
    currentCursor: androidx.compose.runtime.MutableState<String?>,
    cursorHistory: androidx.compose.runtime.MutableState<List<String?>>,
    showingDone: androidx.compose.runtime.MutableState<Boolean>,
    cursor: String?,
    previousCursors: List<String?>,
) {
    loading.value = true
    error.value = null
    val response = withContext(Dispatchers.IO) {
        api.listTasks(cursor = cursor, due = dueFilter.value, completed = showingDone.value)
    }
    // A newer request has started since this one; drop the stale response.
    if (generation != requestGeneration.value) return
    // A stale response returns without resetting loading, which leaves loading to the newer
    // request; a 401 clears loading here after onSessionExpired.
    if (response.status == 401) {
        onSessionExpired()
        loading.value = false
        return
    }
    // On Failed, the previous tasks and cursors stay in place and only error changes.
    when (val result = parseTaskPage(response)) {
        is TaskPageResult.Ready -> {
            // All four paging values are written together, so the cursor used and the stack of
            // earlier cursors always match the rows shown.
            tasks.value = result.page.tasks
            nextCursor.value = result.page.nextCursor
            currentCursor.value = cursor
            cursorHistory.value = previousCursors
        }
        is TaskPageResult.Failed -> error.value = result.message
    }
    loading.value = false
}

/**
 * Starts loading the page at cursor for the current filters. Bumping requestGeneration first
 * makes any load still in flight drop its result; previousCursors becomes the back stack.
 */
internal fun loadPage(
    scope: kotlinx.coroutines.CoroutineScope,
    requestGeneration: androidx.compose.runtime.MutableState<Int>,
    onSessionExpired: () -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    api: ForwardslashApi,
    dueFilter: androidx.compose.runtime.MutableState<String?>,
    showingDone: androidx.compose.runtime.MutableState<Boolean>,
    tasks: androidx.compose.runtime.MutableState<List<CrmTask>>,
    nextCursor: androidx.compose.runtime.MutableState<String?>,
    currentCursor: androidx.compose.runtime.MutableState<String?>,
    cursorHistory: androidx.compose.runtime.MutableState<List<String?>>,
    cursor: String?,
    previousCursors: List<String?> = emptyList(),
) {
    requestGeneration.value += 1
    val generation = requestGeneration.value
    scope.launch {
        loadTaskPage(
            generation, onSessionExpired, loading, error, api, dueFilter, requestGeneration, tasks, nextCursor, currentCursor,
            cursorHistory, showingDone, cursor, previousCursors,
        )
    }
}
