/*
 * Save handler for the note of one activity that hands the current draft, the saving and error
 * flags, and the shared activity-list state to mutateActivityNote, which does all the work. It
 * holds the state holders themselves rather than their values, so every read reflects the latest
 * state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.CompanyActivity
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.CoroutineScope

internal class SaveActivityNote(private val activity: CompanyActivity, private val activityNoteDraft: MutableState<String>, private val scope: CoroutineScope, private val activityNoteSaving: MutableState<Boolean>, private val activityNoteMutationError: MutableState<String?>, private val onSessionExpired: () -> Unit, private val api: ForwardslashApi, private val editingActivityNote: MutableState<CompanyActivity?>, private val activityLoading: MutableState<Boolean>, private val activityGeneration: MutableState<Int>, private val activityError: MutableState<String?>, private val activityFilter: MutableState<String>, private val company: CrmCompany, private val activitySearch: MutableState<String>, private val activities: MutableState<List<CompanyActivity>>, private val activityCursor: MutableState<String?>) : Function0<Unit> {
                        override fun invoke() {
                            // The draft is read when the save is clicked, not when the handler is
                            // built, so text typed after the handler was created is still
                            // included.
                            mutateActivityNote(scope, activityNoteSaving, activityNoteMutationError, onSessionExpired, api, editingActivityNote, activityLoading, activityGeneration, activityError, activityFilter, company, activitySearch, activities, activityCursor, activity, readActivityNoteDraft(activityNoteDraft))
                        }
                    }
