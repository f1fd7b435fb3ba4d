/*
 * Clears all the task-list state held in shared Compose MutableState holders, then calls loadPage
 * with those same holders. The instance is a suspend function value, so it must run inside a
 * coroutine. The loading flag is raised before the fields are wiped and before the fetch begins.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmTask
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

// Resets the list state and loads the first page.
internal class InitialLoad(
    private val loading: MutableState<Boolean>,
    private val tasks: MutableState<List<CrmTask>>,
    private val error: MutableState<String?>,
    private val mutationError: MutableState<String?>,
    private val cursorHistory: MutableState<List<String?>>,
    private val currentCursor: MutableState<String?>,
    private val nextCursor: MutableState<String?>,
    private val scope: CoroutineScope,
    private val requestGeneration: MutableState<Int>,
    private val onSessionExpired: () -> Unit,
    private val api: ForwardslashApi,
    private val dueFilter: MutableState<String>,
    private val showingDone: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        loading.value = true
        tasks.value = emptyList()
        error.value = null
        mutationError.value = null
        // Emptying the history and both cursors drops any paging position, so the reload has no
        // earlier page to go back to.
        cursorHistory.value = emptyList()
        currentCursor.value = null
        nextCursor.value = null
        // The null cursor matches the cursors just cleared; the scope passed on is the stored
        // field rather than the invoke parameter.
        loadPage(
            scope = scope,
            requestGeneration = requestGeneration,
            onSessionExpired = onSessionExpired,
            loading = loading,
            error = error,
            api = api,
            dueFilter = dueFilter,
            showingDone = showingDone,
            tasks = tasks,
            nextCursor = nextCursor,
            currentCursor = currentCursor,
            cursorHistory = cursorHistory,
            cursor = null
        )
    }
}
