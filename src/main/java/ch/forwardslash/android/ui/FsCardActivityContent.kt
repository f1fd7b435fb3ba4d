/*
 * Renders the type-specific part of one company timeline entry. Every activity gets a header.
 * Emails also get engagement stats, an expandable conversation and a reply panel, while notes get
 * edit, pin and delete controls. All state lives in MutableState holders passed in by the caller:
 * this composable reads them to choose what to draw and writes them only from click handlers,
 * leaving network work to toggleActivityThread, saveActivityNote and toggleActivityNotePinned with
 * the shared scope and api. Only one thread can be open and only one note edited at a time,
 * because each is tracked by a single shared state compared against this activity's id.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CompanyActivity
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxEmailMessage

import kotlinx.coroutines.CoroutineScope

/**
 * The header title falls back from summary to body to the activity type, so an entry with neither
 * text still shows something, such as "note".
 */
@Composable
internal fun ColumnScope.FsCardActivityContent(
    summary: String?,
    body: String?,
    activity: CompanyActivity,
    details: String?,
    openActivityThread: MutableState<String?>,
    activityThreadMessages: MutableState<List<InboxEmailMessage>>,
    activityThreadError: MutableState<String?>,
    activityThreadLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    activityNoteDraft: MutableState<String>,
    editingActivityNote: MutableState<CompanyActivity?>,
    activityNoteSaving: MutableState<Boolean>,
    activityNoteMutationError: MutableState<String?>,
    activityLoading: MutableState<Boolean>,
    activityGeneration: MutableState<Int>,
    activityError: MutableState<String?>,
    activityFilter: MutableState<String>,
    company: CrmCompany,
    activitySearch: MutableState<String>,
    activities: MutableState<List<CompanyActivity>>,
    activityCursor: MutableState<String?>,
    confirmingActivityNoteDelete: MutableState<CompanyActivity?>,
) {
    // The body is only shown separately when it differs from the summary used as the title.
    FsActivityTimelineHeader(
        summary ?: body ?: activity.type,
        details,
        if (body != null && summary != null && body != summary) body else null,
    )
    if (activity.type == "email") {
        // listOfNotNull drops a null status and any zero count. For example, status "delivered"
        // with 3 opens and 0 clicks yields "delivered · 3 opens".
        val items =
            listOfNotNull(
                activity.emailStatus,
                activity.emailOpens.takeIf { it > 0 }?.let { "$it opens" },
                activity.emailClicks.takeIf { it > 0 }?.let { "$it clicks" },
            )
        // Skipping the Text when nothing is left avoids an empty line of spacing under the header.
        if (items.isNotEmpty()) {
            Text(
                items.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The toggle is offered only for threaded emails, and its label follows whether the shared
        // open-thread id equals this activity's id.
        if (activity.emailThreadId != null) {
            TextButton(
                onClick = {
                    toggleActivityThread(
                        activity,
                        scope,
                        openActivityThread,
                        activityThreadMessages,
                        activityThreadError,
                        activityThreadLoading,
                        onSessionExpired,
                        api,
                    )
                },
            ) {
                with(ActivityThreadButtonLabel(activity, openActivityThread)) { invoke() }
            }
        }
        // Loading text, error banner and messages are independent states and can show together.
        // Because they are single shared holders, they describe whichever thread was toggled last.
        if (openActivityThread.value == activity.id) {
            if (activityThreadLoading.value) {
                Text("Loading conversation…")
            }
            activityThreadError.value?.let { error ->
                FsBanner(error, true)
            }
            for (threadMessage in activityThreadMessages.value) {
                Text(
                    "${threadMessage.direction} · ${threadMessage.from} · ${threadMessage.sentAt}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    threadMessage.subject,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Each message body is cut to its first 600 characters to keep the card from
                // growing without bound.
                Text(
                    threadMessage.body.take(600),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Replies are only offered for incoming emails that belong to a thread.
        if (activity.direction == "in" &&
            activity.emailThreadId != null &&
            activity.emailAddr != null
        ) {
            // The id passed is the part after the first colon, so "email:abc" becomes "abc". An id
            // with no colon is passed unchanged, because that is what substringAfter returns when
            // the delimiter is missing.
            EmailReplyPanel(
                api,
                activity.id.substringAfter(":"),
                onSessionExpired,
            )
        }
    }

    if (activity.type == "note") {
        // Editing is matched by id rather than by instance, so a reloaded copy of the same note
        // stays in edit mode.
        val isEditingActivityNote = editingActivityNote.value?.id == activity.id
        if (isEditingActivityNote) {
            // The field is disabled while saving, so the draft cannot change under an in-flight
            // request.
            OutlinedTextField(
                value = activityNoteDraft.value,
                onValueChange = TruncateNoteDraft(activityNoteDraft),
                modifier = Modifier.fillMaxWidth(),
                enabled = !activityNoteSaving.value,
                label = { Text("Note") },
                minLines = 3,
            )
            // Save stays disabled for a blank or whitespace-only draft and during a save. The list
            // states are handed to saveActivityNote alongside the note states.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = {
                        saveActivityNote(
                            activity,
                            activityNoteDraft,
                            scope,
                            activityNoteSaving,
                            activityNoteMutationError,
                            onSessionExpired,
                            api,
                            editingActivityNote,
                            activityLoading,
                            activityGeneration,
                            activityError,
                            activityFilter,
                            company,
                            activitySearch,
                            activities,
                            activityCursor,
                        )
                    },
                    enabled = !activityNoteSaving.value && activityNoteDraft.value.isNotBlank(),
                ) {
                    Text(if (activityNoteSaving.value) "Saving…" else "Save")
                }
                // Cancel clears the edit target and any error but keeps the draft text. The next
                // Edit overwrites that draft anyway.
                TextButton(
                    onClick = {
                        editingActivityNote.value = null
                        activityNoteMutationError.value = null
                    },
                    enabled = !activityNoteSaving.value,
                ) {
                    Text("Cancel")
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label reads activity.pinned from the loaded item, so it flips only once the
                // activity list holds the updated value.
                TextButton(
                    onClick = {
                        toggleActivityNotePinned(
                            activity,
                            scope,
                            activityNoteSaving,
                            activityNoteMutationError,
                            onSessionExpired,
                            api,
                            editingActivityNote,
                            activityLoading,
                            activityGeneration,
                            activityError,
                            activityFilter,
                            company,
                            activitySearch,
                            activities,
                            activityCursor,
                        )
                    },
                    enabled = !activityNoteSaving.value,
                ) {
                    Text(if (activity.pinned) "Unpin" else "Pin")
                }
                // Edit seeds the draft from body, then summary, then an empty string. It also
                // clears any error left from an earlier attempt, so a stale message does not show
                // on the new edit.
                TextButton(
                    onClick = {
                        editingActivityNote.value = activity
                        activityNoteDraft.value = body ?: summary ?: ""
                        activityNoteMutationError.value = null
                    },
                    enabled = !activityNoteSaving.value,
                ) {
                    Text("Edit")
                }
                // Delete only records this activity as the one awaiting confirmation. Nothing is
                // removed by this click.
                TextButton(
                    onClick = { confirmingActivityNoteDelete.value = activity },
                    enabled = !activityNoteSaving.value,
                ) {
                    Text("Delete")
                }
            }
        }
    }
}
