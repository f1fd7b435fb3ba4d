/*
 * Renders the note composer and the recent-activity controls for one company as a single lazy-list
 * item, reading and writing state holders passed in by the caller. Typing, pinning, searching and
 * chip taps only update that shared state. The one network path is the save button, which marks
 * the note as saving, clears any error and launches saveNote on the supplied scope with every
 * holder. Changing the draft text or the pin flag replaces the idempotency key, so one key covers
 * repeated saves of an unchanged note.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CompanyActivity
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns no state of its own. Every MutableState is shared with the caller, so writes here recompose
 * any other UI that reads the same holders.
 */
internal class CompanyNoteAndActivityItem(
    private val noteDraft: MutableState<String>,
    private val noteIdempotencyKey: MutableState<String>,
    private val noteError: MutableState<String?>,
    private val activitySearch: MutableState<String>,
    private val noteSaving: MutableState<Boolean>,
    private val notePinned: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val company: CrmCompany,
    private val onSessionExpired: () -> Unit,
    private val activityLoading: MutableState<Boolean>,
    private val activityGeneration: MutableState<Int>,
    private val activityError: MutableState<String?>,
    private val activityFilter: MutableState<String>,
    private val activities: MutableState<List<CompanyActivity>>,
    private val activityCursor: MutableState<String?>,
) {

    /**
     * Reads each holder's value during composition, so any change to the draft, the saving flag,
     * the error, the search text or the filter recomposes this item.
     */
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
                // Notes composer. Multiline body field (10,000-char cap),
                // pin toggle, and a save button; the Idempotency-Key is
                // regenerated whenever the note's content changes.
                Text(
                    text = "Add a note",
                    modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
                // The edit is stored cut to 10,000 characters. The error is cleared on every edit,
                // so a failed save's banner disappears as soon as the user types.
                OutlinedTextField(
                    value = noteDraft.value,
                    onValueChange = { value ->
                        // Regenerate the key on text edit so any subsequent
                        // save is a fresh logical request.
                        if (value.take(10000) != noteDraft.value) {
                            // The incoming value is compared after truncation, against the stored
                            // draft. A callback carrying the same text keeps the current key, so
                            // only real content changes start a new logical request.
                            noteIdempotencyKey.value = java.util.UUID.randomUUID().toString()
                        }
                        noteDraft.value = value.take(10000)
                        noteError.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                    label = { Text("Note") },
                    enabled = !noteSaving.value,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Pinning changes the request body, so the key is replaced on every toggle,
                    // even when the text is unchanged.
                    FsCheckbox(
                        checked = notePinned.value,
                        onCheckedChange = { value ->
                            notePinned.value = value
                            noteIdempotencyKey.value = java.util.UUID.randomUUID().toString()
                        },
                        label = "Pin to top",
                        enabled = !noteSaving.value,
                    )
                    // Saving is set to true before the coroutine starts. The button, text field
                    // and checkbox all read it to disable themselves, so a second tap cannot
                    // launch a parallel save while the first is in flight.
                    Button(
                        onClick = {
                            noteSaving.value = true
                            noteError.value = null
                            scope.launch {
                                // Every holder is passed in, including the activity list, cursor,
                                // loading flag, error, search, filter and generation, so the save
                                // path can update them directly. This click only starts the save
                                // and awaits nothing.
                                saveNote(
                                    api = api,
                                    company = company,
                                    scope = scope,
                                    noteDraft = noteDraft,
                                    notePinned = notePinned,
                                    noteIdempotencyKey = noteIdempotencyKey,
                                    noteSaving = noteSaving,
                                    noteError = noteError,
                                    activities = activities,
                                    activityCursor = activityCursor,
                                    activityLoading = activityLoading,
                                    activityError = activityError,
                                    activitySearch = activitySearch,
                                    activityFilter = activityFilter,
                                    activityGeneration = activityGeneration,
                                    onSessionExpired = onSessionExpired,
                                )
                            }
                        },
                        enabled = noteDraft.value.isNotBlank() && !noteSaving.value,
                    ) {
                        // The label follows the same flag that disables the button, so "Saving…"
                        // shows exactly while input is locked.
                        Text(if (noteSaving.value) "Saving…" else "Save note")
                    }
                }
                // The banner appears only while noteError is non-null. It is cleared at save start
                // and on each text edit.
                noteError.value?.let { FsBanner(it, isError = true) }

                // Recent activity: search box and filter chips selecting
                // the preset.
                Text(
                    text = "Recent activity",
                    modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Search text is cut to 200 characters and only written to state. No request is
                // issued from this field.
                OutlinedTextField(
                    value = activitySearch.value,
                    onValueChange = { activitySearch.value = it.take(200) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Search activity") },
                )
                // The horizontal scroll lets the chips overflow sideways instead of wrapping or
                // being clipped on narrow screens.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip's label string is also the stored filter value, matched by string
                    // equality. Renaming a label changes the value written to activityFilter, and
                    // tapping the selected chip writes the same value again.
                    listOf("All", "Important", "Conversations", "Notes").forEach { filter ->
                        FilterChip(
                            selected = activityFilter.value == filter,
                            onClick = {
                                activityFilter.value = filter
                            },
                            label = { Text(filter) },
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                }
    }
}
