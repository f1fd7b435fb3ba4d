/*
 * Shows a modal dialog for one of two edits, chosen by the kind string: a CRM meeting update
 * (title, location, start and end times) or a meeting outcome (outcome choice, notes, status
 * override, follow-up title and due date). The dialog keeps its own copies of both drafts in
 * remembered state. Every field change goes through nativeMeetingEditUpdate or
 * nativeMeetingOutcomeUpdate, together with the active check, the parent callback and a shared
 * revision counter. On each recomposition the dialog rebuilds a JSON request body from the current
 * local draft, and the save button passes a snapshot of both drafts plus that body to onSubmit.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.NativeMeetingEditDraft
import ch.forwardslash.android.data.NativeMeetingNotesSnapshot
import ch.forwardslash.android.data.NativeMeetingOutcomeDraft
import ch.forwardslash.android.data.nativeMeetingOutcomeBody
import ch.forwardslash.android.data.nativeMeetingUpdateBody
import java.time.ZoneId
import org.json.JSONObject

/**
 * Any kind other than "update" is treated as outcome editing. Only the draft matching the kind is
 * edited or sent. If that draft is null, no fields are shown and saving stays disabled.
 */
@Composable
private fun NativeMeetingEditor(
    kind: String,
    draft: NativeMeetingEditDraft?,
    outcome: NativeMeetingOutcomeDraft?,
    active: () -> Boolean,
    onEdit: (NativeMeetingEditDraft) -> Unit,
    onOutcome: (NativeMeetingOutcomeDraft) -> Unit,
    onClose: () -> Unit,
    onSubmit: (NativeMeetingNotesSnapshot, JSONObject) -> Unit,
) {
    val context = LocalContext.current
    // The zone is captured once and used both by the pickers and by the zone id shown in the help
    // text, so the two always agree.
    val zone = remember { ZoneId.systemDefault() }
    // The local copy is seeded from the parameter only on first composition, because remember has
    // no keys. Later changes to draft or outcome passed by the caller do not replace what the
    // dialog holds.
    val localEdit = remember {
        mutableStateOf(draft)
    }
    val localOutcome = remember {
        mutableStateOf(outcome)
    }
    // The error state is handed to every date-time picker call, and any non-null value is shown as
    // a banner at the bottom of the dialog.
    val error = remember {
        mutableStateOf<String?>(null)
    }
    // The counter starts at 0 and is passed to every update helper and picker call, so they all
    // share one instance for the dialog's lifetime.
    val revision = remember {
        mutableStateOf(0L)
    }
    // Null when the current draft cannot be turned into a request body.
    val body = runCatching {
        // requireNotNull throws when the chosen draft is missing, and runCatching turns that, or
        // any exception from the body builders, into a null body instead of a crash.
        if (kind == "update") {
            nativeMeetingUpdateBody(requireNotNull(localEdit.value))
        } else {
            nativeMeetingOutcomeBody(requireNotNull(localOutcome.value))
        }
    }.getOrNull()
    // The ok flag gates both the save button and the warning text near the end of the column.
    val ok = body != null
    // Tapping outside and pressing Close both call onClose. The body!! in the confirm action is
    // reached only while the button is enabled, which requires ok, so body is non-null there.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = { onSubmit(NativeMeetingNotesSnapshot(kind, localEdit.value, localOutcome.value), body!!) },
                enabled = active() && ok
            ) {
                Text("Save changes")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) {
                Text("Close")
            }
        },
        title = {
            Text(if (kind == "update") "Edit actual CRM meeting" else "Record actual meeting outcome")
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 500.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (kind == "update") {
                    val currentEdit = localEdit.value
                    if (currentEdit != null) {
                        // Each change copies this draft with one field replaced, so other fields
                        // keep their shown values. For example, typing "A" as the title while the
                        // location is "Room 1" yields a draft with title "A" and location "Room
                        // 1".
                        val e = currentEdit
                        OutlinedTextField(
                            value = e.title,
                            onValueChange = {
                                nativeMeetingEditUpdate(active, onEdit, revision, localEdit, e.copy(title = it))
                            },
                            label = {
                                Text("Title")
                            }
                        )
                        OutlinedTextField(
                            value = e.location,
                            onValueChange = {
                                nativeMeetingEditUpdate(active, onEdit, revision, localEdit, e.copy(location = it))
                            },
                            label = {
                                Text("Location / URL")
                            }
                        )
                        // The picker starts from the current startsAt value, and the picked value
                        // is written back through the same update helper as the text fields. The
                        // button is enabled only while active() is true.
                        TextButton(
                            onClick = {
                                nativeMeetingEditDateTime(zone, context, revision, active, error, e.startsAt) {
                                    nativeMeetingEditUpdate(active, onEdit, revision, localEdit, e.copy(startsAt = it))
                                }
                            },
                            enabled = active()
                        ) {
                            // An empty startsAt shows the placeholder instead of a blank value.
                            Text("Start: ${e.startsAt.ifEmpty { "Select local date/time" }}")
                        }
                        TextButton(
                            onClick = {
                                nativeMeetingEditDateTime(zone, context, revision, active, error, e.endsAt) {
                                    nativeMeetingEditUpdate(active, onEdit, revision, localEdit, e.copy(endsAt = it))
                                }
                            },
                            enabled = active()
                        ) {
                            Text("End: ${e.endsAt.ifEmpty { "Select local date/time" }}")
                        }
                        Text("Picker zone ${zone.id}; times are sent as UTC. Changing a time also records Rescheduled/Scheduled. Untouched historical title/location values survive.")
                    }
                } else {
                    val currentOutcome = localOutcome.value
                    if (currentOutcome != null) {
                        val o = currentOutcome
                        Text("Outcome")
                        // A radio button is selected when o.outcome equals its literal. Clicking
                        // one copies the draft with that literal.
                        listOf("held", "no_show", "rescheduled").forEach {
                            Row {
                                RadioButton(
                                    selected = o.outcome == it,
                                    onClick = {
                                        nativeMeetingOutcomeUpdate(active, onOutcome, revision, localOutcome, o.copy(outcome = it))
                                    }
                                )
                                // Underscores become spaces for display only, so "no_show" shows
                                // as "no show" while the stored value keeps the underscore.
                                Text(it.replace('_', ' '))
                            }
                        }
                        OutlinedTextField(
                            value = o.notes,
                            onValueChange = {
                                nativeMeetingOutcomeUpdate(active, onOutcome, revision, localOutcome, o.copy(notes = it))
                            },
                            label = {
                                Text("Result notes")
                            }
                        )
                        Text("Status override")
                        // The empty string is a real option meaning no override, and its label at
                        // 166 reads as the server default.
                        listOf("", "scheduled", "completed", "cancelled", "no_show").forEach {
                            Row {
                                RadioButton(
                                    selected = o.status == it,
                                    onClick = {
                                        nativeMeetingOutcomeUpdate(active, onOutcome, revision, localOutcome, o.copy(status = it))
                                    }
                                )
                                Text(it.ifEmpty {
                                    "Server default for chosen outcome"
                                })
                            }
                        }
                        OutlinedTextField(
                            value = o.followUp,
                            onValueChange = {
                                nativeMeetingOutcomeUpdate(active, onOutcome, revision, localOutcome, o.copy(followUp = it))
                            },
                            label = {
                                Text("Assigned follow-up title")
                            }
                        )
                        // The due date uses the same picker path as the meeting times, starting
                        // from the current dueAt.
                        TextButton(
                            onClick = {
                                nativeMeetingEditDateTime(zone, context, revision, active, error, o.dueAt) {
                                    nativeMeetingOutcomeUpdate(active, onOutcome, revision, localOutcome, o.copy(dueAt = it))
                                }
                            },
                            enabled = active()
                        ) {
                            Text("Due: ${o.dueAt.ifEmpty { "Optional" }}")
                        }
                        // Clearing sets dueAt to "", which the Due label above then renders as
                        // "Optional".
                        TextButton(
                            onClick = {
                                nativeMeetingOutcomeUpdate(active, onOutcome, revision, localOutcome, o.copy(dueAt = ""))
                            },
                            enabled = active()
                        ) {
                            Text("No due date")
                        }
                        Text("Follow-up is assigned to the acting member, with sourceMeetingId null. It differs from tasks created from detailed note action items.")
                    }
                }
                // The warning is shown whenever body is null, and that also happens when the draft
                // for the chosen kind is null.
                if (!ok) {
                    Text("Review changed fields, ordered times and optional follow-up values within the server limits.")
                }
                error.value?.let {
                    FsBanner(it, true)
                }
            }
        }
    )
}
