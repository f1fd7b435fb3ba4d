/*
 * Wraps chooseDueDate as a no-argument function object, binding the context and edit states given
 * at construction.
 */
package ch.forwardslash.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState

private class ChooseDueDateAction(
    private val context: Context,
    private val editDueAt: MutableState<String>,
    private val editError: MutableState<String?>,
    private val editIdempotencyKey: MutableState<String?>,
) : () -> Unit {
    /**
     * Lets an instance be passed wherever a () -> Unit callback is expected.
     */
    override operator fun invoke() {
        chooseDueDate(context, editDueAt, editError, editIdempotencyKey)
    }
}
