/*
 * Wraps pickDue as a function object that takes no arguments, so the due-date picker can be passed
 * to anything that expects () -> Unit.
 */
package ch.forwardslash.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft

private class PickDueAction(
    private val context: Context,
    private val revision: MutableState<Long>,
    private val draft: MutableState<NativeBoardTaskCreateDraft>,
    private val active: () -> Boolean,
    private val error: MutableState<String>,
    private val onChange: (NativeBoardTaskCreateDraft) -> Unit,
) : () -> Unit {
    /**
     * Every call passes the same state holders, so repeated taps all act on the one shared draft.
     */
    override fun invoke() =
        pickDue(context, revision, draft, active, error, onChange)
}
