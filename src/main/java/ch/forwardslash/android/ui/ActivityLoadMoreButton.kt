/*
 * Shows the stored activity error in a banner, or a fixed fallback message when none is stored,
 * and offers a Retry button that calls loadActivities again with the shared state holders. The
 * button is disabled while the loading flag is true, so a second tap cannot start another load
 * until that flag is cleared.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.CompanyActivity
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.CoroutineScope

internal class ActivityLoadMoreButton(private val activityLoading: MutableState<Boolean>, private val activityGeneration: MutableState<Int>, private val scope: CoroutineScope, private val activityError: MutableState<String?>, private val activityFilter: MutableState<String>, private val api: ForwardslashApi, private val company: CrmCompany, private val activitySearch: MutableState<String>, private val onSessionExpired: () -> Unit, private val activities: MutableState<List<CompanyActivity>>, private val activityCursor: MutableState<String?>) {
                    @Composable
                    operator fun LazyItemScope.invoke() {
                        FsBanner(readActivityError(activityError) ?: "Company activity could not be loaded.", true)
                        TextButton({
                            // Keeps the current cursor and appends when some activities are already shown
                            val firstCursor = if (readActivities(activities).isEmpty()) null else readActivityCursor(activityCursor)
                            // The cursor choice and the final flag come from the same emptiness
                            // check, so an empty list always restarts from a null cursor with
                            // false, while a list of three shown activities passes the stored
                            // cursor with true.
                            loadActivities(scope, activityLoading, activityGeneration, onSessionExpired, activityError, activityFilter, api, company, activitySearch, activities, activityCursor, firstCursor, readActivities(activities).isNotEmpty())
                        }, content = { Text("Retry") }, enabled = !readActivityLoading(activityLoading))
                    }
                }
