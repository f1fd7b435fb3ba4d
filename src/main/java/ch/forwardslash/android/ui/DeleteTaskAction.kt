/*
 * Click callback that marks a task as the delete candidate and prepares the pending delete id and
 * its key.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmTask
import java.util.UUID

internal class DeleteTaskAction(
    private val task: CrmTask,
    private val deleteCandidate: MutableState<CrmTask?>,
    private val pendingDeleteId: MutableState<String?>,
    private val pendingDeleteKey: MutableState<String?>,
    private val deleteAttempted: MutableState<Boolean>,
    private val mutationError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        deleteCandidate.value = task
        // A new idempotency key only when a different task is picked for deletion.
        if (pendingDeleteId.value != task.id) {
            pendingDeleteId.value = task.id
            pendingDeleteKey.value = UUID.randomUUID().toString()
            deleteAttempted.value = false
        }
        // Cleared on every pick, including a repeat of the same task.
        mutationError.value = null
    }
}
