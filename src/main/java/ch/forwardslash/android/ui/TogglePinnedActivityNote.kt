/*
 * Flips an activity's pinned state by handing mutateActivityNote every piece of shared activity
 * and note state along with the negated pin flag. No state is read or changed here, so any saving
 * flag, error handling or reload comes from mutateActivityNote.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CompanyActivity
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

internal fun togglePinnedActivityNote(
    scope: CoroutineScope,
    activityNoteSaving: MutableState<Boolean>,
    activityNoteMutationError: MutableState<String?>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    editingActivityNote: MutableState<CompanyActivity?>,
    activityLoading: MutableState<Boolean>,
    activityGeneration: MutableState<Int>,
    activityError: MutableState<String?>,
    activityFilter: MutableState<String>,
    company: CrmCompany,
    activitySearch: MutableState<String>,
    activities: MutableState<List<CompanyActivity>>,
    activityCursor: MutableState<String?>,
    activity: CompanyActivity,
) {
    // Every state holder passes through as the same object, so writes made during the mutation
    // land in the state the caller's screen reads.
    mutateActivityNote(
        scope = scope,
        activityNoteSaving = activityNoteSaving,
        activityNoteMutationError = activityNoteMutationError,
        onSessionExpired = onSessionExpired,
        api = api,
        editingActivityNote = editingActivityNote,
        activityLoading = activityLoading,
        activityGeneration = activityGeneration,
        activityError = activityError,
        activityFilter = activityFilter,
        company = company,
        activitySearch = activitySearch,
        activities = activities,
        activityCursor = activityCursor,
        activity = activity,
        pinned = !activity.pinned,
    )
}
