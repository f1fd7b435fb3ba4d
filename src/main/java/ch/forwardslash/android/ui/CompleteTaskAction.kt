/*
 * Click callback that changes a task's completion by delegating to updateTaskCompletion. It
 * captures one task plus references to the shared list, paging, filter, loading and
 * pending-mutation state, and passes them through unchanged. The helper therefore works on the
 * holders themselves and sees their values as they are at click time, not as they were when the
 * callback was built.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmTask
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

internal class CompleteTaskAction(
    private val task: CrmTask,
    private val scope: CoroutineScope,
    private val mutationInFlight: MutableState<Boolean>,
    private val pendingMutationId: MutableState<String?>,
    private val pendingMutationCompleted: MutableState<Boolean?>,
    private val pendingMutationKey: MutableState<String?>,
    private val mutationError: MutableState<String?>,
    private val onSessionExpired: () -> Unit,
    private val api: ForwardslashApi,
    private val tasks: MutableState<List<CrmTask>>,
    private val cursorHistory: MutableState<List<String?>>,
    private val currentCursor: MutableState<String?>,
    private val nextCursor: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val requestGeneration: MutableState<Int>,
    private val error: MutableState<String?>,
    private val dueFilter: MutableState<String?>,
    private val showingDone: MutableState<Boolean>
) : () -> Unit {
    /**
     * Nothing is checked here before delegating, so any rule about overlapping mutations depends
     * on what updateTaskCompletion does with mutationInFlight and the pending-mutation holders.
     */
    override fun invoke() {
        updateTaskCompletion(
            scope = scope,
            mutationInFlight = mutationInFlight,
            pendingMutationId = pendingMutationId,
            pendingMutationCompleted = pendingMutationCompleted,
            pendingMutationKey = pendingMutationKey,
            mutationError = mutationError,
            onSessionExpired = onSessionExpired,
            api = api,
            tasks = tasks,
            cursorHistory = cursorHistory,
            currentCursor = currentCursor,
            nextCursor = nextCursor,
            loading = loading,
            requestGeneration = requestGeneration,
            error = error,
            dueFilter = dueFilter,
            showingDone = showingDone,
            task = task
        )
    }
}
