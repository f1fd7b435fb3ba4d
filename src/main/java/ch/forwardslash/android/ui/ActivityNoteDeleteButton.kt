/*
 * Renders a delete button for one activity note, using the caller's note, activity-list, paging,
 * filter and confirmation states. A click hands all of these states to removeActivityNote, which
 * does the delete work. The button reads activityNoteSaving to disable itself and to show a
 * deleting label, so it cannot be pressed again while that flag is set.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CompanyActivity
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

/**
 * The class keeps no state of its own; it only holds references that removeActivityNote needs when
 * the button is pressed.
 */
internal class ActivityNoteDeleteButton(
    private val activityNoteSaving: MutableState<Boolean>,
    private val activityNoteMutationError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val confirmingActivityNoteDelete: MutableState<CompanyActivity?>,
    private val activityLoading: MutableState<Boolean>,
    private val activityGeneration: MutableState<Int>,
    private val activityError: MutableState<String?>,
    private val activityFilter: MutableState<String>,
    private val company: CrmCompany,
    private val activitySearch: MutableState<String>,
    private val activities: MutableState<List<CompanyActivity>>,
    private val activityCursor: MutableState<String?>,
    private val activity: CompanyActivity,
) {
    @Composable
    operator fun invoke() {
        // The first positional argument of Button is its onClick lambda.
        Button(
            {
                // The arguments are positional, so their order must match removeActivityNote's
                // parameters; swapping two states of the same type would still compile.
                removeActivityNote(
                    scope,
                    activityNoteSaving,
                    activityNoteMutationError,
                    onSessionExpired,
                    api,
                    confirmingActivityNoteDelete,
                    activityLoading,
                    activityGeneration,
                    activityError,
                    activityFilter,
                    company,
                    activitySearch,
                    activities,
                    activityCursor,
                    activity,
                )
            },
            enabled = !activityNoteSaving.value,
            content = { Text(if (activityNoteSaving.value) "Deleting…" else "Delete") }
        )
    }
}
