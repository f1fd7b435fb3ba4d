/*
 * Renders one row of a company's activity list inside a lazy list, taking the activity at a given
 * index from a fixed list. The composable builds the row's title, subtitle and contact line from
 * the activity. Its click handlers write into MutableState holders owned by the caller. Tapping an
 * email thread opens it and loads its messages on the supplied coroutine scope. The Edit and
 * Delete buttons fill in the note-editing draft or mark the activity as awaiting delete
 * confirmation.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.CompanyActivity
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.MailMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor takes shared state holders from the enclosing screen. The row itself only reads
 * activityLoading and activityGeneration and writes the others.
 */
internal class CompanyActivityItemContent(
        private val items: List<CompanyActivity>,
        private val openActivityThread: MutableState<CompanyActivity?>,
        private val activityThreadMessages: MutableState<List<MailMessage>>,
        private val activityThreadError: MutableState<String?>,
        private val activityThreadLoading: MutableState<Boolean>,
        private val scope: CoroutineScope,
        private val api: ForwardslashApi,
        private val onSessionExpired: () -> Unit,
        private val activityNoteDraft: MutableState<String>,
        private val editingActivityNote: MutableState<CompanyActivity?>,
        private val activityNoteSaving: MutableState<Boolean>,
        private val activityNoteMutationError: MutableState<String?>,
        private val activityLoading: MutableState<Boolean>,
        private val activityGeneration: MutableState<Int>,
        private val activityError: MutableState<String?>,
        private val activityFilter: MutableState<String>,
        private val company: CrmCompany,
        private val activitySearch: MutableState<String>,
        private val activities: MutableState<List<CompanyActivity>>,
        private val activityCursor: MutableState<String?>,
        private val confirmingActivityNoteDelete: MutableState<CompanyActivity?>,
) {
    /**
     * The lazy list calls this once per index. The index must be within items, because
     * items[index] throws IndexOutOfBoundsException otherwise.
     */
    @Composable
    operator fun invoke(
            itemScope: LazyItemScope,
            index: Int,
    ) {
        val activity = items[index]

        // Nulls are dropped by listOfNotNull and blank strings by filter, and the rest are joined
        // in order. For example, type "Email", direction null and occurredAt "" give "Email". If
        // all three are missing, the subtitle is an empty string.
        val parts =
                listOfNotNull(
                        activity.type,
                        activity.direction,
                        activity.occurredAt,
                ).filter { it.isNotBlank() }
                        .joinToString(" · ")
        // Blank summary and body count as missing, so the title falls back from summary to body
        // and then to "Activity".
        val summary = activity.summary?.takeIf { it.isNotBlank() }
        val body = activity.body?.takeIf { it.isNotBlank() }

        FsCard {
            // The meta line shows at most the first two contacts, each by name or by email when
            // the name is blank. An empty join becomes null, so the row then shows no meta text.
            FsRecordRow(
                    title = summary ?: body ?: "Activity",
                    subtitle = parts,
                    meta =
                            activity.contacts.take(2).joinToString(", ") {
                                it.name.ifBlank { it.email }
                            }.ifBlank { null },
                    onClick =
                            if (activity.isEmailThread) {
                                fun() {
                                    // All thread state is reset before the request starts. The
                                    // thread view then opens at once in a loading state, with no
                                    // messages or error left over from a thread opened earlier.
                                    openActivityThread.value = activity
                                    activityThreadMessages.value = emptyList()
                                    activityThreadError.value = null
                                    activityThreadLoading.value = true
                                    scope.launch {
                                        val response =
                                                api.listActivityMessages(
                                                        activity.id
                                                )
                                        if (openActivityThread.value !== activity) {
                                            // A stale 401 still reports the expired session.
                                            if (response.unauthorized) onSessionExpired()
                                            return@launch
                                        }
                                        // Loading is cleared before the branches, so it ends in
                                        // all three outcomes.
                                        activityThreadLoading.value = false
                                        // When the session is unauthorized, the thread view closes
                                        // and control passes to onSessionExpired, with no error
                                        // message set.
                                        if (response.unauthorized) {
                                            openActivityThread.value = null
                                            onSessionExpired()
                                        } else if (response.ok &&
                                                        response.data != null
                                        ) {
                                            // Messages are shown only when the response is ok and
                                            // carries data. Any other response sets the server's
                                            // message, or the fallback text if there is none.
                                            activityThreadMessages.value =
                                                    response.data
                                        } else {
                                            activityThreadError.value =
                                                    response.message
                                                            ?: "Unable to load thread"
                                        }
                                    }
                                }
                            } else null,
                    trailing =
                            if (activity.canEditNote) {
                                {
                                    // Both buttons are disabled while activityLoading is true or
                                    // while activityGeneration is still 0.
                                    FsTextButton(
                                            text = "Edit",
                                            onClick =
                                                    fun() {
                                                        // The draft starts from the current body, or is
                                                        // empty when the body is null. The saving flag and
                                                        // mutation error are reset, so each edit starts with
                                                        // no stale state.
                                                        activityNoteDraft.value =
                                                                activity.body.orEmpty()
                                                        editingActivityNote.value =
                                                                activity
                                                        activityNoteSaving.value =
                                                                false
                                                        activityNoteMutationError.value =
                                                                null
                                                    },
                                            enabled =
                                                    !activityLoading.value &&
                                                            activityGeneration
                                                                    .value >
                                                            0,
                                            danger = false,
                                            modifier = Modifier,
                                    )
                                    FsTextButton(
                                            text = "Delete",
                                            onClick =
                                                    fun() {
                                                        // This handler only records which activity awaits
                                                        // delete confirmation. It makes no API call.
                                                        confirmingActivityNoteDelete.value =
                                                                activity
                                                    },
                                            enabled =
                                                    !activityLoading.value &&
                                                            activityGeneration
                                                                    .value >
                                                            0,
                                            danger = true,
                                            modifier = Modifier,
                                    )
                                }
                            } else null,
            )
        }
    }
}
