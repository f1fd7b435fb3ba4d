/*
 * Sends a completion change for one task, tagged with mutationKey, then updates shared Compose
 * state by outcome. On success, the pending mutation is cleared and the list restarts from the
 * first page through loadPage. A 401 goes to onSessionExpired, and any other failure only sets
 * mutationError.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.CrmTask
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun updateTaskCompletion(
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    task: CrmTask,
    mutationInFlight: androidx.compose.runtime.MutableState<Boolean>,
    tasks: androidx.compose.runtime.MutableState<List<CrmTask>>,
    pendingMutationId: androidx.compose.runtime.MutableState<String?>,
    pendingMutationKey: androidx.compose.runtime.MutableState<String?>,
    pendingMutationCompleted: androidx.compose.runtime.MutableState<Boolean?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    requestGeneration: androidx.compose.runtime.MutableState<Int>,
    error: androidx.compose.runtime.MutableState<String?>,
    dueFilter: androidx.compose.runtime.MutableState<String?>,
    showingDone: androidx.compose.runtime.MutableState<Boolean>,
    nextCursor: androidx.compose.runtime.MutableState<String?>,
    currentCursor: androidx.compose.runtime.MutableState<String?>,
    cursorHistory: androidx.compose.runtime.MutableState<List<String?>>,
    mutationError: androidx.compose.runtime.MutableState<String?>,
    completed: Boolean,
    mutationKey: String,
) {
    val response = withContext(Dispatchers.IO) {
        api.setTaskCompletion(task.id, completed, mutationKey)
    }
    // Cleared before the branch, so a 401 or a failed result also ends the in-flight state.
    mutationInFlight.value = false
    // On a 401 and on other failures, the pending id, key and completed value are left set, so the
    // caller can still read the same mutationKey.
    if (response.status == 401) {
        onSessionExpired()
    } else if (response.isSuccess) {
        pendingMutationId.value = null
        pendingMutationKey.value = null
        pendingMutationCompleted.value = null
        // The rows and all paging positions are emptied, so nothing from the old page remains
        // while the list reloads from the start; cursor null below selects the first page.
        tasks.value = emptyList()
        cursorHistory.value = emptyList()
        currentCursor.value = null
        nextCursor.value = null
        // Set before loadPage is called, so the emptied list already reads as loading.
        loading.value = true
        loadPage(
            scope = scope,
            requestGeneration = requestGeneration,
            currentCursor = currentCursor,
            onSessionExpired = onSessionExpired,
            loading = loading,
            error = error,
            api = api,
            dueFilter = dueFilter,
            showingDone = showingDone,
            tasks = tasks,
            nextCursor = nextCursor,
            cursorHistory = cursorHistory,
            cursor = null,
        )
    } else {
        // Uses a fixed message when the response carries none.
        mutationError.value = response.message ?: "The task could not be updated. Retry to safely check the same request."
    }
}

/**
 * Toggles one task's completion, then reloads. It does nothing while another completion or delete
 * is running. A retry for the same task and target reuses its request key: completing task A makes
 * key K, and if the call fails, A, true and K stay stored, so tapping A again sends K. Reopening A,
 * or completing another task, gets a new key.
 */
internal fun updateTaskCompletion(
    scope: kotlinx.coroutines.CoroutineScope,
    mutationInFlight: androidx.compose.runtime.MutableState<Boolean>,
    pendingMutationId: androidx.compose.runtime.MutableState<String?>,
    pendingMutationCompleted: androidx.compose.runtime.MutableState<Boolean?>,
    pendingMutationKey: androidx.compose.runtime.MutableState<String?>,
    mutationError: androidx.compose.runtime.MutableState<String?>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    tasks: androidx.compose.runtime.MutableState<List<CrmTask>>,
    cursorHistory: androidx.compose.runtime.MutableState<List<String?>>,
    currentCursor: androidx.compose.runtime.MutableState<String?>,
    nextCursor: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    requestGeneration: androidx.compose.runtime.MutableState<Int>,
    error: androidx.compose.runtime.MutableState<String?>,
    dueFilter: androidx.compose.runtime.MutableState<String?>,
    showingDone: androidx.compose.runtime.MutableState<Boolean>,
    task: CrmTask,
) {
    if (mutationInFlight.value) return
    // Target state: null or false completes the task, and true reopens it.
    val complete = task.completed != true
    val mutationKey = pendingMutationKey.value
        ?.takeIf { pendingMutationId.value == task.id && pendingMutationCompleted.value == complete }
        ?: java.util.UUID.randomUUID().toString()
    pendingMutationId.value = task.id
    pendingMutationCompleted.value = complete
    pendingMutationKey.value = mutationKey
    mutationError.value = null
    mutationInFlight.value = true
    scope.launch {
        updateTaskCompletion(
            onSessionExpired, api, task, mutationInFlight, tasks, pendingMutationId, pendingMutationKey, pendingMutationCompleted,
            loading, scope, requestGeneration, error, dueFilter, showingDone, nextCursor, currentCursor, cursorHistory,
            mutationError, complete, mutationKey,
        )
    }
}
