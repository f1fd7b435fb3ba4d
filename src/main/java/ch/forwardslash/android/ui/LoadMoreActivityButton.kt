/*
 * Renders a lazy-list button that requests the next page of a company's activities through
 * loadActivities, using the shared list, cursor, filter, search and status state. The button is
 * disabled while the loading flag is set, so it can't be clicked again until that flag clears.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.CompanyActivity
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.LoadMoreActivityButton(
    activityLoading: MutableState<Boolean>,
    activityGeneration: MutableState<Int>,
    scope: CoroutineScope,
    activityError: MutableState<String?>,
    activityFilter: MutableState<String>,
    api: ForwardslashApi,
    company: CrmCompany,
    activitySearch: MutableState<String>,
    onSessionExpired: () -> Unit,
    activities: MutableState<List<CompanyActivity>>,
    activityCursor: MutableState<String?>,
) {
    // The remember keys are the state holders themselves, not their values, so the lambda survives
    // value changes and reads activityCursor.value only at click time.
    val onLoadMore: () -> Unit = remember(
        activityLoading, activityGeneration, scope, activityError, activityFilter, api, company,
        activitySearch, onSessionExpired, activities, activityCursor,
    ) {
        {
            // Continue from the current cursor and append to the loaded activities
            loadActivities(
                scope, activityLoading, activityGeneration, onSessionExpired, activityError, activityFilter,
                api, company, activitySearch, activities, activityCursor, activityCursor.value, true,
            )
        }
    }
    TextButton(onClick = onLoadMore, enabled = !activityLoading.value) {
        LoadMoreActivityLabel(activityLoading)
    }
}
